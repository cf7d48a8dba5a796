package velverix.analytics.handler;

import android.content.Context;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.context.util.CommonPrefs;
import velverix.core.network.HttpClient;

/**
 * SessionTracker's storage: turns each event payload into one request for the events url, queues
 * it in the ContextHolder and flushes the queue. It also keeps the stored total session time.
 */
public class EventSender {
    private static final String EVENTS_URL = "https://api.sdkcore.example/i/V1/events?";

    /**
     * One thread, so queued requests go out one at a time and in the order they were queued.
     */
    private static final ExecutorService flushExecutor = Executors.newSingleThreadExecutor();

    private boolean analyticsEnabled;
    private SessionTracker errorListener;
    private Context context;
    private String sessionKey;
    private String appKey;
    private String appId;
    private String apiKey;
    private String deviceId;
    private String appUserId;
    private String androidId;
    private ContextHolder eventQueue;

    public void setAnalyticsEnabled(boolean enabled) {
        this.analyticsEnabled = enabled;
    }

    public void setErrorListener(SessionTracker tracker) {
        this.errorListener = tracker;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSessionKey(String key) {
        this.sessionKey = key;
    }

    public void setAppKey(String key) {
        this.appKey = key;
    }

    public void setAppId(String id) {
        this.appId = id;
    }

    public void setApiKey(String key) {
        this.apiKey = key;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public void setAppUserId(String id) {
        this.appUserId = id;
    }

    public void setAndroidId(String id) {
        this.androidId = id;
    }

    public void setEventQueue(ContextHolder holder) {
        this.eventQueue = holder;
    }

    /**
     * Sends the queued requests in order on the flush thread. A request leaves the queue only
     * when it gets a 200; the first failure stops the flush and it and the rest wait for the
     * next one.
     */
    public void flushSession() {
        try {
            final ContextHolder queue = eventQueue;
            final Context ctx = context;
            if (queue == null || ctx == null) {
                return;
            }
            flushExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<String> requests = queue.getRequests();
                        for (String request : requests) {
                            HttpClient httpClient = new HttpClient(ctx);
                            httpClient.request(EVENTS_URL, request, true);
                            if (httpClient.getResponseCode() != 200) {
                                break;
                            }
                            queue.removeRequest(request);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endSession(int seconds) {
        addSessionDuration(seconds);
    }

    public void saveSessionDuration(int seconds) {
        addSessionDuration(seconds);
    }

    /**
     * Adds to the stored total session seconds; a missing total (-1) counts as 0. Synchronized
     * because the 30-second tick calls in from the timer thread.
     */
    private synchronized void addSessionDuration(int seconds) {
        try {
            long total = CommonPrefs.getLong("totalSessionDuration", context);
            if (total < 0) {
                total = 0;
            }
            CommonPrefs.putLong("totalSessionDuration", total + seconds, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadIdentifiers() {
        try {
            deviceId = Api.getDeviceId(context);
            appUserId = Api.getUserId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEndSession(String events, int duration) {
        queueAndFlush("&events=" + events + "&end_session=1&session_duration=" + duration);
    }

    public void sendBeginSession(String events) {
        queueAndFlush("&events=" + events + "&begin_session=1");
    }

    public void sendEventWithDuration(String events, int duration) {
        queueAndFlush("&events=" + events + "&session_duration=" + duration);
    }

    public void sendResumeSession(String events) {
        queueAndFlush("&events=" + events + "&resume=1");
    }

    /**
     * Takes the raw array text and encodes it here, as session_events in place of events.
     */
    public void sendSessionEvents(String events) {
        try {
            queueAndFlush("&session_events=" + URLEncoder.encode(events, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendEvent(String events, String key) {
        queueAndFlush("&events=" + events);
    }

    /**
     * Queues one request, the keys and ids as the init call sends them followed by the call's own
     * parameters, then flushes.
     */
    private void queueAndFlush(String extraParams) {
        try {
            StringBuilder params = new StringBuilder();
            params.append("app_key=").append(appKey);
            params.append("&app_id=").append(appId);
            params.append("&api_key=").append(apiKey);
            params.append("&device_id=").append(deviceId);
            params.append("&appuserid=").append(appUserId);
            params.append("&android_id=").append(androidId);
            params.append("&childAppId=").append(ContextSdk.getChildId(context));
            params.append("&timestamp=").append((long) (System.currentTimeMillis() / 1000.0));
            params.append("&sdk_version=").append("SDK_v2.2.5");
            params.append("&sdk_i_version=").append(225);
            params.append(extraParams);
            if (eventQueue != null) {
                eventQueue.addRequest(params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        flushSession();
    }
}
