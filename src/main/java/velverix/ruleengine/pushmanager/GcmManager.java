/*
 * Fetches a GCM registration token and subscribes it to a topic, taking the sender id and topic
 * name from the app's manifest meta-data through getManifestValue, which FcmManager also calls for
 * the same two keys. No method catches, so failures reach the caller; isPlayServicesAvailable lets
 * it check for Play services first.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import velverix.context.util.DeviceInfo;

/**
 * GCM token and topics, with the sender id and topic an app gives in its manifest.
 */
public class GcmManager {

    static String getManifestValue(Context context, String key) throws Exception {
        // Bundle.getString gives null for a key the manifest does not declare.
        return DeviceInfo.getApplicationInfo(context).metaData.getString(key);
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static String getGcmToken(Context context) throws Exception {
        return InstanceID.getInstance(context).getToken(getManifestValue(context, "com.velverix.analytics.senderid"), "GCM");
    }

    public static void subscribeGcmTopics(String token, Context context) throws Exception {
        GcmPubSub.getInstance(context).subscribe(token, "/topics/" + getManifestValue(context, "com.velverix.analytics.topic"), null);
    }
}
