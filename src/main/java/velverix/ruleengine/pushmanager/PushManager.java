/*
 * Registers the device for push tokens with GCM and/or FCM, runs each token fetch on an AsyncTask,
 * and caches the last token per service in shared preferences together with the app version code.
 * requestRegistration picks a service only when that service's instance-id class is present, then
 * register decides between a full fetch and one that skips saving an unchanged token. RegisterTask
 * fetches the token and saves it, then handleResult either schedules a retry or calls
 * DataSyncReceiver.doCombinePutRequest. All methods read the context held on the singleton, so
 * getInstance must run first, and each later call to it replaces that context.
 */
package velverix.ruleengine.pushmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

import velverix.core.constants.SdkEnums.RegistrationType;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.util.CommonPrefs;

public class PushManager {

    public static boolean autoRegister = false;
    /**
     * Static, so the value set through setLogEnabled on the instance is shared by every caller.
     */
    public static boolean logEnabled = false;

    private static PushManager instance = null;

    private PushManager() {

    }

    /**
     * Lazily creates the single instance without synchronization, then stores the given context on
     * it every time.
     */
    public static PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        instance.context = context;

        return instance;
    }

    private Context context = null;

    public void requestRegistration(RegistrationType registrationType,boolean forceRefresh) {
        // All matches both this check and the FCM check below, so one call can start two tasks,
        // one per service.
        if ((registrationType == RegistrationType.All || registrationType == RegistrationType.GCM)) {
            try {
                // Class.forName throws when the library is absent, and the catch then skips this
                // service; when the class loads, the simple-name check passes.
                Class gcmClass = Class.forName("com.google.android.gms.iid.InstanceID");
                if (gcmClass.getSimpleName().equals("InstanceID")) {
                    register(RegistrationType.GCM,forceRefresh);
                }
            } catch (Exception ex) {

            }
        }

        if ((registrationType == RegistrationType.All || registrationType == RegistrationType.FCM)) {
            try {
                Class fcmClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
                if (fcmClass.getSimpleName().equals("FirebaseInstanceId")) {
                    register(RegistrationType.FCM,forceRefresh);
                }
            } catch (Exception ex) {

            }
        }

    }


    public void unregister(RegistrationType registrationType) {
    }


    /**
     * Returns "" when nothing is cached or when the cached token was saved under another app
     * version. For example, a token saved at version code 12 reads as "" after an update to 13,
     * which makes register run a full fetch.
     */
    private String getLastRegisterId(RegistrationType registrationType,Context context) {
        String lastId = "";
        try {
            if (registrationType == RegistrationType.GCM) {
                lastId = CommonPrefs.getString("lastGCMRegisterId", this.context);
            } else if (registrationType == RegistrationType.FCM) {
                lastId = CommonPrefs.getString("lastFCMRegisterId", this.context);
            }

            if (lastId.isEmpty()) {
                return "";
            }

            // Both services share this one version key, so saving either token re-stamps the
            // version that the other service's cached token is checked against.
            int lastAppVersionCode = CommonPrefs.getInt("lastPushAppVersion", this.context);
            if (lastAppVersionCode != getAppVersionCode(context)) {
                return "";
            }

        } catch (Exception ex) {

        }
        return lastId;
    }

    /**
     * Stores the token under its service key and stamps the current version code, which
     * getLastRegisterId later compares against.
     */
    private void saveRegisterId(RegistrationType registrationType, Context context, String registerId) {
        try {
            int appVersionCode = getAppVersionCode(context);
            if (registrationType == RegistrationType.GCM) {
                CommonPrefs.putString("lastGCMRegisterId", registerId, this.context);
            } else if (registrationType == RegistrationType.FCM) {
                CommonPrefs.putString("lastFCMRegisterId", registerId, this.context);
            }
            CommonPrefs.putInt("lastPushAppVersion", appVersionCode, this.context);
        }catch (Exception ex){

        }
    }

    /**
     * Returns 0 when the package lookup fails, which differs from any cached version, so the
     * cached token then counts as absent.
     */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


    private void register(RegistrationType registrationType,boolean forceRefresh) {
        try {
            // Nothing is started unless Play Services is available.
            if (GcmManager.isPlayServicesAvailable(context)) {
                String registerId = getLastRegisterId(registrationType,context);
                // An empty cache or forceRefresh runs a task that saves whatever token it gets;
                // otherwise the task still fetches a token but saves it only if it differs from
                // the cached one.
                if (registerId.isEmpty() || forceRefresh) {
                    RegisterTask task = new RegisterTask(registrationType);
                    // From API 11 onward, executeOnExecutor lets the GCM and FCM tasks run in
                    // parallel; plain execute is the path for older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                } else {
                    RegisterTask task = new RegisterTask(registrationType, true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }

                }
            }
        }catch (Exception ex){

        }
    }

    class RegisterTask extends AsyncTask<String, Void, String> {
        private RegistrationType registrationType = RegistrationType.None;
        /**
         * Set only by register when a cached token exists; retry tasks use the one-argument
         * constructor and leave it false.
         */
        private boolean skipIfUnchanged = false;

        public RegisterTask(RegistrationType registrationType) {
            this.registrationType = registrationType;
        }

        public RegisterTask(RegistrationType registrationType, boolean skipIfUnchanged) {
            this.registrationType = registrationType;
            this.skipIfUnchanged = skipIfUnchanged;
        }

        @Override
        protected  String doInBackground(String... params) {
            return registerInBackground(params);
        }

        /**
         * An empty token and an unchanged token return "Device registered". A token exception
         * yields the "Error :" text that triggers a retry.
         */
        protected  String registerInBackground(String... params) {
            String msg = "Device registered";
            try {
                String regId = "";
                if (registrationType == RegistrationType.GCM) {
                    try {
                        regId = GcmManager.getGcmToken(context);
                        if (regId != null && !regId.isEmpty()) {
                            // Topics are subscribed before the comparison, so they are renewed
                            // even when the token has not changed.
                            GcmManager.subscribeGcmTopics(regId, context);
                            if (skipIfUnchanged) {
                                // The comparison ignores case, so a token differing only in letter
                                // case counts as unchanged and is not saved.
                                if (regId.equalsIgnoreCase(getLastRegisterId(RegistrationType.GCM,context))) {
                                    return msg;
                                }
                            }
                            saveRegisterId(RegistrationType.GCM, context, regId);
                            msg = "Device registered";

                        } else {
                            return msg;
                        }
                    } catch (Exception ex) {
                        return "gcm Error :" + ex.getMessage();
                    }
                } else if (registrationType == RegistrationType.FCM) {
                    try {
                        // Same flow as the GCM branch, but topic subscription here takes only the
                        // context and not the token.
                        regId = FcmManager.getFcmToken(context);
                        if (regId != null && !regId.isEmpty()) {
                            FcmManager.subscribeToTopics(context);
                            if (skipIfUnchanged) {
                                if (regId.equalsIgnoreCase(getLastRegisterId(RegistrationType.FCM,context))) {
                                    return msg;
                                }
                            }
                            saveRegisterId(RegistrationType.FCM, context, regId);
                            msg = "Device registered";

                        } else {
                            return msg;
                        }
                    } catch (Exception ex) {
                        return "gcm Error :" + ex.getMessage();
                    }
                }


            } catch (Exception ex) {
                // Catches anything thrown outside the per-service blocks, and the message contains
                // the same "Error :" marker that triggers a retry.
                msg = "gcm Error :" + ex.getMessage();

            }
            return msg;
        }

        @Override
        protected void onPostExecute(String msg) {
            handleResult(msg);
        }

        /**
         * Runs on the main thread after the background work and receives its message.
         */
        protected void handleResult(String msg) {
            try {
                // Any failure message matches this marker.
                if (msg.contains("Error :")) {
                    // Each failure creates a new Timer. The retry task can fail again and schedule
                    // another retry, so retries repeat every five minutes until a fetch succeeds.
                    Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The retry task does a full fetch and saves the token, because
                            // skipIfUnchanged is false.
                            RegisterTask retryTask = new RegisterTask(registrationType);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                retryTask.execute();
                            }
                        }
                    };
                    // retry after five minutes
                    timer.schedule(timerTask, 300000L);

                } else {
                    // Success includes the empty-token and unchanged-token paths, so this sync
                    // request runs even when nothing was saved.
                    DataSyncReceiver.doCombinePutRequest(context);
                }

            }catch (Exception ex){

            }
        }

    }

    /**
     * Writes the static flag, so the setting applies to every caller and not only this instance.
     */
    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;

    }
}
