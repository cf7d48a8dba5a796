/*
 * Registers the device with a remote initialize endpoint on a background thread, then finishes up
 * on the UI thread. doInBackground calls registerDevice, which either sends the request through
 * sendInitRequest or, when no device id exists yet, schedules a fresh task one second later.
 * sendInitRequest fills requestParams and sets registered, and onRegisterEnd reads both
 * afterwards. If registration did not succeed and a request was built, onRegisterEnd caches that
 * request. It then saves a device metadata snapshot and, when syncOnEnd is set, starts a sync
 * followed by the combined GET and PUT requests.
 */
package velverix.activitysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.analytics.handler.DeviceInfoBuilder;
import velverix.core.network.HttpClient;
import velverix.core.constants.SdkEnums;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;

public class RegisterDeviceTask extends AsyncTask<Void, Void, Void> {
    /**
     * Filled only by sendInitRequest on the background thread and read in onRegisterEnd, so it
     * stays empty on the retry path where no request is sent.
     */
    private StringBuilder requestParams = new StringBuilder();
    /**
     * Becomes true only after a 200 response whose "result" field equals "Success", ignoring case.
     */
    private boolean registered = false;
    private boolean syncOnEnd = true;
    private Context context = null;
    /**
     * Only the two-argument constructor sets this; when it is null, onRegisterEnd syncs through
     * Api.getInstance() instead.
     */
    private Api api = null;
    /**
     * Sent as old_device_id only when it is non-null and non-empty.
     */
    private String oldDeviceId = null;

    /**
     * Used by the retry timer, so a retried task always syncs at the end and keeps the same Api.
     */
    public RegisterDeviceTask(Context context, Api api) {
        syncOnEnd = true;
        this.context = context;
        this.api = api;
    }

    public RegisterDeviceTask(boolean syncOnEnd, Context context) {
        this.syncOnEnd = syncOnEnd;
        this.context = context;
    }

    public RegisterDeviceTask(boolean syncOnEnd, Context context, String oldDeviceId) {
        this.syncOnEnd = syncOnEnd;
        this.context = context;
        this.oldDeviceId = oldDeviceId;
    }

    /**
     * Collects keys from the manifest metadata and the package install times, builds the query
     * string, sends it, and stores the registration result and any server user id.
     */
    private void sendInitRequest() {
        String appKey = "";
        String apiKey = "";
        String appId = "";

        Bundle bundle;
        // A missing metadata bundle or key ends up in this empty catch, so the request is still
        // sent with whatever values the keys hold.
        try {
            bundle = DeviceInfo.getApplicationInfo(context).metaData;
            appKey = bundle.getString("com.velverix.analytics.appkey");
            apiKey = bundle.getString("com.velverix.analytics.apikey");
            appId = bundle.getString("com.velverix.analytics.appid");

        } catch (Exception e) {

        }

        // -1 is sent for both times when the package info cannot be read.
        long firstInstallTime = -1;
        long lastUpdateTime = -1;

        try {
            PackageInfo versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (versionInfo != null) {
                lastUpdateTime = versionInfo.lastUpdateTime;
                firstInstallTime = versionInfo.firstInstallTime;
            }
        } catch (Exception e) {

        }

        // Only the user id and the old device id are URL-encoded here; the other values are
        // appended as they are.
        try {
            requestParams.append("app_key=").append(appKey);
            requestParams.append("&app_id=").append(appId);
            requestParams.append("&api_key=").append(apiKey);
            requestParams.append("&device_id=").append(Api.getDeviceId(context));
            requestParams.append("&appuserid=").append(URLEncoder.encode(Api.getUserId(context), "UTF-8"));
            requestParams.append("&android_id=").append(Api.getAndroidId(context));
            requestParams.append("&childAppId=").append(ContextSdk.getChildId(context));
            if (oldDeviceId != null && oldDeviceId.length() > 0) {
                requestParams.append("&old_device_id=").append(URLEncoder.encode(oldDeviceId, "UTF-8"));
            }
            // Seconds, not milliseconds: 5432100 ms becomes 5432.
            requestParams.append("&timestamp=").append(System.currentTimeMillis() / 1000);
            requestParams.append("&sdk_version=").append("SDK_v2.2.5");
            requestParams.append("&sdk_i_version=").append(225);
            requestParams.append("&inittime=").append(firstInstallTime);
            requestParams.append("&updatetime=").append(lastUpdateTime);
            requestParams.append("&metrics=").append(DeviceInfoBuilder.buildEncodedPayload(context));

            String finalURL = "https://api.sdkcore.example/" + "i/V1/initialize?";
            HttpClient httpClient = new HttpClient(context);
            String responseStr = httpClient.request(finalURL, requestParams.toString(), true);
            // A body of two characters or fewer, such as "{}", is not parsed, so registered stays
            // false and the request is cached later.
            if (httpClient.getResponseCode() == 200) {
                if (responseStr != null && responseStr.length() > 2) {
                    JSONObject responseObject = new JSONObject(responseStr);
                    // getString throws when "result" is absent, and the outer catch then skips the
                    // user_id step below as well.
                    String result = responseObject.getString("result").trim();
                    if (result != null && result.length() > 0 &&
                            result.equalsIgnoreCase("Success")) {
                        registered = true;
                        CommonPrefs.putBoolean("deviceFirstRegister", true, this.context);
                    }

                    // An empty or missing user_id leaves any previously stored server user id
                    // unchanged.
                    String userId = responseObject.optString("user_id", "");
                    if (userId != null && userId.length() > 0) {
                        CommonPrefs.putString("deviceServerUserId", userId, context);
                    }
                }
            }
        } catch (Exception e) {

        }

    }


    /**
     * Stores the init request in the cache database for a later retry. If the query finds any row
     * for this table and the init call code, nothing is inserted, so repeated failures do not add
     * more entries.
     */
    private void saveInitApiCall(String params) {
        try {
            CacheDatabase cacheDB = CacheDatabase.getInstance(this.context);
            List<CachedApiCall> initApiCalls = cacheDB.query("name = ? AND lastused = ? ",
                    new String[]{CacheDatabase.CacheTable.ECachedApiCallsTbl.toString(),
                            "" + SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API.getCode()}, null);
            if (initApiCalls != null && initApiCalls.size() > 0) {
                return;
            }
            CachedApiCall initCall = new CachedApiCall();
            initCall.setTimestamp(System.currentTimeMillis() / 1000);
            initCall.setTableName(CacheDatabase.CacheTable.ECachedApiCallsTbl.toString());
            initCall.setType(SdkEnums.Http.RequestMethod.GET_UrlType.getCode());
            initCall.setApiCallName(SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API.getCode());
            initCall.setData(params);
            cacheDB.insert(initCall);

        } catch (Exception e) {
        }

    }

    /**
     * Runs on the background thread. It either sends the init request now or hands the work to a
     * new task, and returns null in both cases.
     */
    protected Void registerDevice(Void... params) {
        try {
            String deviceId = Api.getDeviceId(context);
            DeviceInfo.logDebug("SdkCore register device id : " + deviceId);
            if (deviceId == null || deviceId.length() <= 0) {
                // No device id yet: retry the registration in a second
                final Timer timer = new Timer();
                // The Timer runs the task on its own thread after 1000 ms; cancel inside run ends
                // that thread after this single run.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        DeviceInfo.logDebug("SdkCore send register call");
                        RegisterDeviceTask registerDevice = new RegisterDeviceTask(
                                RegisterDeviceTask.this.context,
                                RegisterDeviceTask.this.api);
                        // From Honeycomb onward, executeOnExecutor runs the retry on the thread
                        // pool instead of the serial executor that execute() uses there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            registerDevice.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        } else {
                            registerDevice.execute(new Void[0]);
                        }
                    }
                }, 1000);
            } else {
                DeviceInfo.logDebug("SdkCore send register init");
                sendInitRequest();
            }

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Runs on the UI thread after registerDevice. On the retry path this still runs, so with
     * syncOnEnd set a sync starts even though this task sent nothing.
     */
    protected void onRegisterEnd(Void voids) {
        DeviceInfo.logDebug("SdkCore register end : " + registered + " , " + syncOnEnd);
        // Nothing is cached when no request was built: a retry is on its way.
        if (!registered && requestParams.length() > 0) {
            try {
                saveInitApiCall(requestParams.toString());
            } catch (Exception e) {
            }
        }
        try {
            // Saved whatever the registration outcome was.
            CommonPrefs.putString("lastDeviceMetaDataSaved", DeviceInfoBuilder.buildDeviceInfo(context).toString(), context);
            // The order is Api sync, then combined GET, then combined PUT; a failure in any step
            // skips the ones after it.
            if (syncOnEnd) {
                (api != null ? api : Api.getInstance()).sync();
                DataSyncReceiver.doCombineGetRequest(context);
                DataSyncReceiver.doCombinePutRequest(context);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return registerDevice(params);
    }

    @Override
    protected void onPostExecute(Void args) {
        onRegisterEnd(args);
    }
}
