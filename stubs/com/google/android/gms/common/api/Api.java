// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names an API a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

/**
 * Empty and not generic here; the real class is Api<O> and carries its options type.
 */
public final class Api {
}
