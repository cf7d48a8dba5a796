package velverix.analytics.handler;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.analytics.recording.SessionRecorder;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;
import velverix.core.constants.SdkEnums;

/**
 * Turns activity lifecycle into app sessions: the first activity started begins a session and the
 * last one stopped ends it. The statics describe the current session for the rule engine and the
 * context rules.
 */
public class AppSessionTracker implements Application.ActivityLifecycleCallbacks {
    public static boolean sessionActive = false;
    public static int sessionCampaignsShown = 0;
    public static int sessionForegroundPushes = 0;
    public static int sessionBackgroundPushes = 0;
    public static String lastPushRuleId = "";
    public static JSONArray sessionEvents = new JSONArray();

    private final Context context;
    private int startedActivities = 0;

    public AppSessionTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Hands SessionTracker the manifest keys, the current session id and the device ids. Missing
     * meta-data leaves the keys null and the ids are still set.
     */
    public static void initAnalytics(Context context) {
        String appKey = null;
        String appId = null;
        String apiKey = null;
        try {
            Bundle bundle = DeviceInfo.getApplicationInfo(context).metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            appId = bundle.getString("com.velverix.analytics.appid");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
        } catch (Exception e) {
        }
        try {
            SessionTracker.getInstance(context).initialize(context, appKey, appId, apiKey,
                    CommonPrefs.getString("sessionUniqueIDValue", context),
                    Api.getDeviceId(context), Api.getUserId(context), Api.getAndroidId(context), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the event for this session's rules, sends it, then lets campaigns triggered by
     * events run.
     */
    public void trackEventForApp(String tid, String key, int count) {
        try {
            sessionEvents.put(new JSONObject().put("key", tid));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SessionTracker.getInstance(context).trackSimpleEvent(tid, key, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Api.getInstance().triggerCampaigns(tid, "", SdkEnums.CampaignTrigger.TimeEventName.EVENTS.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackCampaignEvent(String tid, String key, Map<String, Object> segments) {
        try {
            SessionTracker.getInstance(context).trackSegmentedEvent(tid, key, segments, 1, 1.0d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new session id is stored before initAnalytics, so the Session_Start event and every event
     * after it carry the new id. firstSessionStart is written only once.
     */
    private void beginSession() {
        try {
            sessionActive = true;
            sessionCampaignsShown = 0;
            sessionForegroundPushes = 0;
            sessionBackgroundPushes = 0;
            sessionEvents = new JSONArray();
            long now = System.currentTimeMillis() / 1000;
            CommonPrefs.putString("sessionUniqueIDValue", DeviceInfo.generateUniqueId(), context);
            if (CommonPrefs.getLong("firstSessionStart", context) <= 0) {
                CommonPrefs.putLong("firstSessionStart", now, context);
            }
            CommonPrefs.putLong("lastSessionStart", now, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            initAnalytics(context);
            SessionTracker tracker = SessionTracker.getInstance(context);
            tracker.startSession();
            tracker.trackSimpleEvent("Session_Start", null, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Session_End is sent before SessionTracker stops its timing, so its duration covers the
     * whole session.
     */
    private void finishSession() {
        try {
            SessionTracker tracker = SessionTracker.getInstance(context);
            tracker.trackSimpleEvent("Session_End", null, 1);
            tracker.endSession();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessionActive = false;
        try {
            if (SessionRecorder.enabled) {
                new SessionRecorder().archiveSession(context, System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1) {
            beginSession();
        }
    }

    public void onActivityResumed(Activity activity) {
        try {
            SessionRecorder.startSession(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityPaused(Activity activity) {
        try {
            SessionRecorder.stopSession(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityStopped(Activity activity) {
        if (startedActivities <= 0) {
            return;
        }
        startedActivities--;
        if (startedActivities == 0) {
            finishSession();
        }
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    public void onActivityDestroyed(Activity activity) {}
}
