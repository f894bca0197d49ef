// Stand-in for Fabric (io.fabric.sdk.android.Kit): a Fabric kit (crash reports, analytics, sign-in).
package io.fabric.sdk.android;

public abstract class Kit {
}
