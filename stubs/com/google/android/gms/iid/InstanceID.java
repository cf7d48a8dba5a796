// Stand-in for Google Play services, which no registry serves: only the members the SDK calls.
package com.google.android.gms.iid;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class InstanceID {
    private final String packageName;

    private InstanceID(String packageName) {
        this.packageName = packageName;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getPackageName());
    }

    /**
     * A token derived from the package, the sender id and the scope, the same on every call.
     */
    public String getToken(String authorizedEntity, String scope) {
        return UUID.nameUUIDFromBytes((packageName + "/" + authorizedEntity + "/" + scope)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }
}
