package velverix.context.counthandler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfoBuilder;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;
import velverix.core.network.HttpClient;
import velverix.jni.connector.InterestHandler;
import velverix.ruleengine.sync.CampaignSyncTask;

/**
 * The combined sync with the campaign server and the device upload, each off the main thread.
 */
public class DataSyncReceiver {
    private static final String COMBINE_URL = "https://api.campaigns.example/i/V1/campaigns/combine?";
    private static final String DEVICE_URL = "https://api.sdkcore.example/i/V1/device?";

    public static void doCombineGetRequest(Context context) {
        doCombineGetRequest(context, "", "", "");
    }

    /**
     * Fetches campaigns, at-risk and funnel lists and settings; each setting is stored under its
     * own preference key, by the type of its value.
     */
    public static void doCombineGetRequest(final Context context, final String ruleIds, final String ruleAction,
                                           final String isForce) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String params = keyParams(context) + "&lastCampaignPullTime=" + CommonPrefs.getLong("lastCampaignPullTime", context)
                            + "&RuleId=" + ruleIds + "&RuleAction=" + ruleAction + "&Forced=" + isForce;
                    HttpClient httpClient = new HttpClient(context);
                    String body = httpClient.request(COMBINE_URL, params, true);
                    if (httpClient.getResponseCode() != 200 || body == null) {
                        return;
                    }
                    JSONObject response = new JSONObject(body);
                    JSONObject settings = response.optJSONObject("settings");
                    if (settings != null) {
                        Iterator<String> keys = settings.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = settings.get(key);
                            if (value instanceof Boolean) {
                                CommonPrefs.putBoolean(key, (Boolean) value, context);
                            } else if (value instanceof Number) {
                                CommonPrefs.putLong(key, ((Number) value).longValue(), context);
                            } else {
                                CommonPrefs.putString(key, value.toString(), context);
                            }
                        }
                    }
                    CampaignSyncTask syncTask = new CampaignSyncTask(null, context);
                    if (response.has("atrisk")) {
                        syncTask.storeAtRiskCampaigns(response.getJSONArray("atrisk").toString(), ruleIds, ruleAction, isForce);
                    }
                    if (response.has("funnel")) {
                        syncTask.storeFunnelCampaigns(response.getJSONArray("funnel").toString(), ruleIds, ruleAction, isForce);
                    }
                    if (response.has("campaigns")) {
                        syncTask.processCampaigns(response.getJSONArray("campaigns").toString(), ruleIds, ruleAction, isForce);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Finds the interests of the installed packages, keeps them for the payload, then uploads the
     * device payload.
     */
    public static void doCombinePutRequest(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> packages = new ArrayList<>();
                    for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                        packages.add(info.packageName);
                    }
                    ArrayList<String> labels = new InterestHandler().ProcessUserInfo(packages, null);
                    CommonPrefs.putString("cacheInterestDataSet", new JSONArray(labels).toString(), context);
                    String params = keyParams(context) + "&metrics=" + DeviceInfoBuilder.buildPayload(context, true, true);
                    new HttpClient(context).request(DEVICE_URL, params, true);
                } catch (Exception e) {
                }
            }
        });
    }

    private static String keyParams(Context context) {
        String appKey = "";
        String apiKey = "";
        String appId = "";
        try {
            Bundle bundle = DeviceInfo.getApplicationInfo(context).metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");
        } catch (Exception e) {
        }
        return "app_key=" + appKey + "&app_id=" + appId + "&api_key=" + apiKey
                + "&device_id=" + Api.getDeviceId(context) + "&appuserid=" + Api.getUserId(context)
                + "&android_id=" + Api.getAndroidId(context) + "&childAppId=" + ContextSdk.getChildId(context)
                + "&timestamp=" + System.currentTimeMillis() / 1000 + "&sdk_version=SDK_v2.2.5&sdk_i_version=225";
    }
}
