package velverix.activitysdk;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.List;

import velverix.analytics.handler.AppSessionTracker;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;
import velverix.core.constants.SdkEnums;
import velverix.core.network.HttpClient;
import velverix.ruleengine.pushmanager.PushManager;
import velverix.ruleengine.sync.RuleEngineScheduler;

/**
 * The SDK's entry point: starts its parts, answers the ids and replays cached calls.
 */
public class Api {
    private static final String INIT_URL = "https://api.sdkcore.example/i/V1/initialize?";
    private static final String RESPONSE_URL = "https://api.campaigns.example/i/V1/campaigns/bulkResponse?";
    private static Api instance;
    private Context context;
    private AppSessionTracker appSessionTracker;
    private RuleEngineScheduler ruleEngineScheduler;

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * Makes the device id on the first start, follows the activities for sessions, starts the
     * rule engine, registers the install and asks for push tokens.
     */
    void start(Application application) {
        context = application.getApplicationContext();
        if (getDeviceId(context).isEmpty()) {
            CommonPrefs.putString("deviceUniqueId", DeviceInfo.generateUniqueId(), context);
        }
        appSessionTracker = new AppSessionTracker(context);
        application.registerActivityLifecycleCallbacks(appSessionTracker);
        ruleEngineScheduler = new RuleEngineScheduler(context);
        ruleEngineScheduler.start();
        new RegisterDeviceTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        PushManager.getInstance(context).requestRegistration(SdkEnums.RegistrationType.All, false);
    }

    public static String getDeviceId(Context context) {
        return CommonPrefs.getString("deviceUniqueId", context);
    }

    public static String getUserId(Context context) {
        return CommonPrefs.getString("deviceServerUserId", context);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isDeviceRegistered(Context context) {
        return CommonPrefs.getBoolean("deviceFirstRegister", context);
    }

    public AppSessionTracker getAppSessionTracker() {
        return appSessionTracker;
    }

    /**
     * Replays the cached init call and campaign responses off the main thread, each to its own
     * url; a row is deleted once its call gets 200.
     */
    public void sync() {
        final Context syncContext = context;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CacheDatabase cacheDb = CacheDatabase.getInstance(syncContext);
                List<CachedApiCall> calls = cacheDb.query(CacheDatabase.CacheTable.ECachedApiCallsTbl, 0, "");
                for (CachedApiCall call : calls) {
                    String url = call.getApiCallName() == SdkEnums.ApiCallType.ApiCallName.FRST_INITIALIZE_API.getCode()
                            ? INIT_URL : RESPONSE_URL;
                    HttpClient httpClient = new HttpClient(syncContext);
                    httpClient.request(url, call.getData(), true);
                    if (httpClient.getResponseCode() == 200) {
                        cacheDb.deleteItem(call);
                    }
                }
            }
        });
    }

    /**
     * Makes the event the current one of the context, then evaluates the campaigns for the
     * trigger.
     */
    public void triggerCampaigns(String eventName, String eventData, String trigger) {
        ContextSdk.setCurrentEvent(eventName, eventData);
        ruleEngineScheduler.startCampaignTask(trigger);
    }
}
