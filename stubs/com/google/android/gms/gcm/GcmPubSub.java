// Stand-in for Google Play services, which no registry serves: only the members the SDK calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Records the topics subscribed, as token and topic.
 */
public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();
    private final Set<String> subscriptions = new LinkedHashSet<>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) {
        subscriptions.add(registrationToken + " " + topic);
    }
}
