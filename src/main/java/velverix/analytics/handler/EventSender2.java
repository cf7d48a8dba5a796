package velverix.analytics.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Map;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextApplication;

/**
 * Static helpers that move event tracking off the caller's thread with AsyncTask. Every exception
 * is swallowed, so callers never learn whether an event was recorded.
 */
public class EventSender2 {
    /**
     * Returns at once. The count is boxed because AsyncTask takes Object varargs, and the argument
     * order must match the casts in doInBackground.
     */
    public static void postIntEvent(final String tid, final String event_key, final int count) {
        try {
            AsyncTask<Object, Void, Void> sender = new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    try {
                        EventSender2.sendIntEvent((String) params[0], (String) params[1], (Integer) params[2]);
                    } catch (Exception e) {
                    }
                    return null;
                }
            };
            // executeOnExecutor exists only from API level 11. There, plain execute() runs all of
            // the app's AsyncTasks one at a time, so the thread pool keeps a send from queuing
            // behind unrelated tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tid, event_key, Integer.valueOf(count));
            } else {
                sender.execute(tid, event_key, Integer.valueOf(count));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The context only seeds ContextApplication.appContext when it is still unset. The event
     * itself then follows the same path as postIntEvent.
     */
    public static void postIntEventWithContext(final String tid, final String event_key, final int count, final Context context) {
        try {
            AsyncTask<Object, Void, Void> sender = new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    try {
                        EventSender2.sendIntEventWithContext((String) params[0], (String) params[1], (Integer) params[2], (Context) params[3]);
                    } catch (Exception e) {
                    }
                    return null;
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tid, event_key, Integer.valueOf(count), context);
            } else {
                sender.execute(tid, event_key, Integer.valueOf(count), context);
            }
        } catch (Exception e) {
        }
    }

    public static void postMapEvent(final String tid, final String event_key, final Map<String, String> segments) {
        try {
            AsyncTask<Object, Void, Void> sender = new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    try {
                        EventSender2.sendMapEvent((String) params[0], (String) params[1], (Map) params[2]);
                    } catch (Exception e) {
                    }
                    return null;
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tid, event_key, segments);
            } else {
                sender.execute(tid, event_key, segments);
            }
        } catch (Exception e) {
        }
    }

    public static void postMapEventWithContext(final String tid, final String event_key, final Map<String, String> segments, final Context context) {
        try {
            AsyncTask<Object, Void, Void> sender = new AsyncTask<Object, Void, Void>() {
                protected Void doInBackground(Object... params) {
                    try {
                        EventSender2.sendMapEventWithContext((String) params[0], (String) params[1], (Map) params[2], (Context) params[3]);
                    } catch (Exception e) {
                    }
                    return null;
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                sender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tid, event_key, segments, context);
            } else {
                sender.execute(tid, event_key, segments, context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * There are three paths: an existing AppSessionTracker handles the event itself; a missing
     * device id defers the event to another background task; otherwise SessionTracker records it
     * here. initAnalytics runs before every tracker call.
     */
    private static void sendIntEvent(String tid, String event_key, int count) {
        try {
            Api sdk = Api.getInstance();
            AppSessionTracker tracker = sdk.getAppSessionTracker();
            Context appContext = ContextApplication.appContext;
            if (tracker != null) {
                AppSessionTracker.initAnalytics(appContext);
                tracker.trackEventForApp(tid, event_key, count);
                return;
            }
            String deviceId = Api.getDeviceId(appContext);
            // A null or empty device id counts as missing.
            if (deviceId == null || deviceId.length() <= 0) {
                AsyncTask<Object, Void, Void> deferredSender = new AsyncTask<Object, Void, Void>() {
                    protected Void doInBackground(Object[] params) {
                        Context deferredContext = (Context) params[0];
                        String deferredTid = (String) params[1];
                        String deferredKey = (String) params[2];
                        int deferredCount = ((Integer) params[3]).intValue();
                        AppSessionTracker.initAnalytics(deferredContext);
                        SessionTracker.getInstance(deferredContext).trackSimpleEvent(deferredTid, deferredKey, deferredCount);
                        return null;
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The order context, tid, key, count must match the casts at the top of
                    // doInBackground.
                    deferredSender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext, tid, event_key, Integer.valueOf(count));
                } else {
                    deferredSender.execute(appContext, tid, event_key, Integer.valueOf(count));
                }
                return;
            }
            AppSessionTracker.initAnalytics(appContext);
            SessionTracker.getInstance(appContext).trackSimpleEvent(tid, event_key, count);
        } catch (Exception e) {
        }
    }

    /**
     * This already runs on a background thread, yet it calls postIntEvent, so the event is sent
     * from a second task. The application context is stored rather than the caller's context, so
     * no Activity is held in the static.
     */
    private static void sendIntEventWithContext(String tid, String event_key, int count, Context context) {
        try {
            if (ContextApplication.appContext == null) {
                ContextApplication.appContext = context.getApplicationContext();
            }
            postIntEvent(tid, event_key, count);
        } catch (Exception e) {
        }
    }

    /**
     * Callers pass Map<String, String>; the raw Map cast lets it arrive here typed as Map<String,
     * Object>.
     */
    private static void sendMapEvent(String tid, String event_key, Map<String, Object> segments) {
        try {
            Api sdk = Api.getInstance();
            AppSessionTracker tracker = sdk.getAppSessionTracker();
            Context appContext = ContextApplication.appContext;
            if (tracker != null) {
                AppSessionTracker.initAnalytics(appContext);
                tracker.trackCampaignEvent(tid, event_key, segments);
                return;
            }
            String deviceId = Api.getDeviceId(appContext);
            if (deviceId == null || deviceId.length() <= 0) {
                AsyncTask<Object, Void, Void> deferredSender = new AsyncTask<Object, Void, Void>() {
                    protected Void doInBackground(Object[] params) {
                        Context deferredContext = (Context) params[0];
                        String deferredTid = (String) params[1];
                        String deferredKey = (String) params[2];
                        Map<String, Object> deferredSegments = (Map) params[3];
                        AppSessionTracker.initAnalytics(deferredContext);
                        // A segmented event is always recorded with the fixed arguments 1 and 1.0,
                        // whatever the map holds.
                        SessionTracker.getInstance(deferredContext).trackSegmentedEvent(deferredTid, deferredKey, deferredSegments, 1, 1.0d);
                        return null;
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    deferredSender.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext, tid, event_key, segments);
                } else {
                    deferredSender.execute(appContext, tid, event_key, segments);
                }
                return;
            }
            AppSessionTracker.initAnalytics(appContext);
            SessionTracker.getInstance(appContext).trackSegmentedEvent(tid, event_key, segments, 1, 1.0d);
        } catch (Exception e) {
        }
    }

    /**
     * Same seeding rule as sendIntEventWithContext, then it hands off to postMapEvent.
     */
    private static void sendMapEventWithContext(String tid, String event_key, Map<String, String> segments, Context context) {
        try {
            if (ContextApplication.appContext == null) {
                ContextApplication.appContext = context.getApplicationContext();
            }
            postMapEvent(tid, event_key, segments);
        } catch (Exception e) {
        }
    }
}
