// Stand-in for Firebase, which no registry serves: only the members the SDK calls.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseInstanceId {
    private final String packageName;

    private FirebaseInstanceId(String packageName) {
        this.packageName = packageName;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext().getPackageName());
    }

    /**
     * A token derived from the package, the sender id and the scope, the same on every call.
     */
    public String getToken(String authorizedEntity, String scope) {
        return UUID.nameUUIDFromBytes((packageName + "/" + authorizedEntity + "/" + scope)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }
}
