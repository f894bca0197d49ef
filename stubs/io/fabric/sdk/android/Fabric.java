// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts its kits, which send crash reports and
// analytics to an outside service. None of that leaves this machine, so there is nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    /**
     * Returns nothing here; the real Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}
