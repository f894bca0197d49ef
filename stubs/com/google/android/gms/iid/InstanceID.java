// Stand-in for Google Play services (com.google.android.gms.iid.InstanceID): the app's instance id,
// which hands out push tokens. With no push service to ask, a token is derived from the app's package,
// the sender id and the scope, so the same app and sender always get the same token.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class InstanceID {

    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /**
     * Never blocks or throws here; the real call does network I/O and throws IOException when it
     * fails.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return UUID.nameUUIDFromBytes((packageName + ":" + authorizedEntity + ":" + scope).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
