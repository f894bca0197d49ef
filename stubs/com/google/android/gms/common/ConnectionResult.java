// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the outcome of
// connecting to Play services, a host program on a phone. Only the code the app compares with.
package com.google.android.gms.common;

/**
 * Only SUCCESS here; the real class defines many more codes, such as SERVICE_MISSING.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
