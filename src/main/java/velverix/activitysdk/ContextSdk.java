package velverix.activitysdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.analytics.handler.DeviceInfoBuilder;
import velverix.context.info.NetworkInfo2;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;

/**
 * Builds the context that the campaign rules are checked against.
 */
public class ContextSdk {
    private static String currentEventName = "";
    private static String currentEventData = "";
    private final Context context;

    public ContextSdk(Context context) {
        this.context = context;
    }

    static synchronized void setCurrentEvent(String eventName, String eventData) {
        currentEventName = eventName;
        currentEventData = eventData;
    }

    /**
     * Each part is read on its own, so one that fails leaves the others in place.
     */
    public ContextData getCurrentContext() {
        ContextData data = new ContextData();
        data.setDate(System.currentTimeMillis());
        data.setDeviceMetricsData(DeviceInfoBuilder.buildDeviceSummary(context));
        try {
            data.setGeoMetricsData(new JSONObject().put("cc", DeviceInfoBuilder.getCountryCode()));
        } catch (Exception e) {
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("fs", Integer.valueOf((int) CommonPrefs.getLong("firstSessionStart", context)));
            profile.put("ls", Integer.valueOf((int) CommonPrefs.getLong("lastSessionStart", context)));
            profile.put("tsd", Integer.valueOf((int) CommonPrefs.getLong("totalSessionDuration", context)));
            data.setProfileData(profile);
        } catch (Exception e) {
        }
        data.setCompetingApps(CommonPrefs.getString("competingAppLastRecv", context));
        data.setVariablesData(context.getSharedPreferences("AnalyticsCustomData", Context.MODE_PRIVATE).getAll());
        try {
            String interests = CommonPrefs.getString("cacheInterestDataSet", context);
            if (interests.length() > 0) {
                data.setInterestData(new JSONArray(interests));
            }
        } catch (Exception e) {
        }
        try {
            JSONObject network = NetworkInfo2.getNetworkJson(context);
            data.setNetworkType(network.getString("t"));
            data.setNetworkStatus(network.getBoolean("r"));
        } catch (Exception e) {
        }
        synchronized (ContextSdk.class) {
            data.setEventData(currentEventName, currentEventData);
        }
        return data;
    }

    /**
     * The child app id an app may give in its manifest, "" when absent.
     */
    public static String getChildId(Context context) {
        try {
            String childId = DeviceInfo.getApplicationInfo(context).metaData.getString("com.velverix.analytics.childappid");
            return childId != null ? childId : "";
        } catch (Exception e) {
            return "";
        }
    }
}
