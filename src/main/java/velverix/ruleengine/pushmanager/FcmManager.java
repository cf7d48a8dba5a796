package velverix.ruleengine.pushmanager;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM token and topic, with the sender id and topic an app gives in its manifest.
 */
public class FcmManager {

    public static String getFcmToken(Context context) throws Exception {
        FirebaseApp.initializeApp(context);
        return FirebaseInstanceId.getInstance().getToken(GcmManager.getManifestValue(context, "com.velverix.analytics.senderid"), "FCM");
    }

    public static void subscribeToTopics(Context context) throws Exception {
        FirebaseMessaging.getInstance().subscribeToTopic(GcmManager.getManifestValue(context, "com.velverix.analytics.topic"));
    }
}
