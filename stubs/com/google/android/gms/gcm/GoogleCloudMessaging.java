// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging): the scope of
// a push token.
package com.google.android.gms.gcm;

/**
 * Only the scope constant here; the real class also offers getInstance and send.
 */
public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
