// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): the Fabric kit that reports crashes
// to an outside service; here Android's own crash handling stays in place.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
