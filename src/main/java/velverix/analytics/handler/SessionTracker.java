package velverix.analytics.handler;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velverix.core.config.DebugConfig;
import velverix.context.util.CommonPrefs;

/**
 * Process-wide singleton that times the app session and turns EventRecords into JSON payloads for
 * EventSender. Timing state changes only through startSession, endSession and the 30-second tick.
 */
public class SessionTracker {

    private ContextHolder contextHolder;
    private Timer flushTimer = null;
    private EventSender storage;
    private static SessionTracker instance;
    private static String sessionKey = "";
    private double sessionStartTime;
    private boolean sessionActive;
    private double accumulatedSeconds;
    private int removedDuration;


    private final String sourceTag = "TSD";
    public static Context appContext;

    private SessionTracker() {
        try {
            storage = new EventSender();
            sessionActive = false;
            accumulatedSeconds = 0;
            removedDuration = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * appContext is overwritten on every call, even when the instance already exists, so
     * dispatchEvent uses the context from the most recent caller.
     */
    public static SessionTracker getInstance(Context context) {
        try {
            appContext = context;
            if (instance == null) {
                instance = new SessionTracker();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    private synchronized void beginTiming() {
        try {
            // Time is held in fractional seconds so that sub-second remainders can carry over
            // between reports.
            sessionStartTime = System.currentTimeMillis() / 1000.0;
            storage.flushSession();
            sessionActive = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void pauseTiming() {
        try {
            double now = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += (now - sessionStartTime);
            // Only whole seconds are reported and the fraction stays behind, for example 31.7
            // accumulated reports 31 and keeps 0.7 for the next report.
            int sessionSeconds = (int) accumulatedSeconds;
            storage.endSession(sessionSeconds);
            accumulatedSeconds -= sessionSeconds;
            sessionActive = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Timer thread every 30 seconds and reports the time since the previous tick, not
     * since the session began.
     */
    private synchronized void tickTiming() {
        try {
            // A tick that fires after pauseTiming reports nothing.
            if (!sessionActive)
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            double now = System.currentTimeMillis() / 1000.0;
            accumulatedSeconds += (now - sessionStartTime);
            // Moving the start to now makes the next tick count only its own interval.
            sessionStartTime = now;
            int whole = (int) accumulatedSeconds;
            storage.saveSessionDuration(whole);
            accumulatedSeconds -= whole;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initContextHolder() {
        try {
            contextHolder = new ContextHolder(appContext);
            storage.setEventQueue(contextHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This must run before any event is dispatched, because EventSender needs the context, keys
     * and ids set here.
     */
    public void initialize(Context context, String appKey, String appId, String apiKey, String sessionId, String deviceId, String appUserId, String androidId, boolean analyticsEnabled) {
        try {
            appContext = context;
            contextHolder = new ContextHolder(context);
            storage.setAnalyticsEnabled(analyticsEnabled);
            storage.setErrorListener(this);
            storage.setContext(context);
            storage.setSessionKey(sessionId);
            storage.setAppKey(appKey);
            storage.setAppId(appId);
            storage.setApiKey(apiKey);
            storage.setDeviceId(deviceId);
            storage.setAppUserId(appUserId);
            storage.setAndroidId(androidId);
            storage.setEventQueue(contextHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void trackSimpleEvent(String key, String appId, int count) {
        try {
            EventRecord event = new EventRecord();
            event.key = key;
            event.appId = appId;
            event.count = count;
            event.timestamp = System.currentTimeMillis() / 1000;
            dispatchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackSegmentedEvent(String key, String campaignId, Map<String, Object> segmentation, int count, double sum) {
        try {
            EventRecord event = new EventRecord();
            event.key = key;
            event.campaignId = campaignId;
            event.segmentation = segmentation;
            event.count = count;
            event.timestamp = System.currentTimeMillis() / 1000;
            dispatchEvent(event);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackTimedEvent(String key, Map<String, Object> segmentation, int count, double sum) {

        try {
            EventRecord event = new EventRecord();
            event.key = key;
            event.segmentation = segmentation;
            event.count = count;
            long now = System.currentTimeMillis();
            event.timestamp = now / 1000;
            event.timestampMillis = now;
            dispatchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key picks the EventSender call and is compared case-insensitively. Event keys must not
     * be null: equalsIgnoreCase on a null key throws and the event is dropped.
     */
    public void dispatchEvent(EventRecord record) {

        String sid;
        try {
            JSONArray eventArray = new JSONArray();
            JSONObject eventObj = null;
            int removed = 0;

            try {
                eventObj = new JSONObject(DeviceInfoBuilder.getContextString(appContext, false));
                eventObj.put("key", record.key);

                try {
                    // A stored session id takes priority, and the segmentation "sid" is used only
                    // when no id is stored.
                    sid = CommonPrefs.getString("sessionUniqueIDValue", appContext);
                    if (sid != null && sid.length() > 0) {
                        eventObj.put("sid", sid);
                    } else {

                        if (record.segmentation != null && record.segmentation.containsKey("sid")) {
                            eventObj.put("sid", record.segmentation.get("sid"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                eventObj.put("timestamp", record.timestamp);
                eventObj.put("count", record.count);

                // mtimestamp is added only for timed events, since the other builders leave
                // timestampMillis at 0.
                if (record.timestampMillis > 0)
                    eventObj.put("mtimestamp", record.timestampMillis);

                // A Session_End may carry seconds to subtract from the reported session length
                try {
                    if (record.key.equalsIgnoreCase("Session_End") && record.segmentation != null) {
                        // A non-String value throws ClassCastException here. Like a parse failure,
                        // it is caught, so removed stays 0 and the segmentation is still sent.
                        String removeDurationStr = (String) record.segmentation.get("_remove_duration");
                        if (removeDurationStr != null && removeDurationStr.length() > 0) {

                            removed = Integer.parseInt(removeDurationStr);
                            record.segmentation.remove("_remove_duration");
                            // When a removal value is present, the whole segmentation is dropped
                            // from this Session_End payload, not just that key.
                            record.segmentation = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (record.campaignId != null)
                        eventObj.put("campid", record.campaignId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (record.appId != null)
                        eventObj.put("appid", record.appId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (record.segmentation != null) {
                    eventObj.put("segmentation", new JSONObject(record.segmentation));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            eventArray.put(eventObj);

            String eventPayload = eventArray.toString();

            if (DebugConfig.urlEncodeEvents) {
                try {
                    eventPayload = URLEncoder.encode(eventPayload, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                storage.loadIdentifiers();
            } catch (Exception e) {
            }

            // The duration counts from sessionStartTime, which tickTiming moves forward on every
            // tick. The removed seconds can make it negative, for example 20 elapsed minus 30
            // removed gives -10.
            if (record.key.equalsIgnoreCase("Session_End")) {
                double now = System.currentTimeMillis() / 1000.0;
                int duration = (int) (now - sessionStartTime);
                duration -= removed;
                storage.sendEndSession(eventPayload, duration);
            } else if (record.key.equalsIgnoreCase("Session_Start")) {
                storage.sendBeginSession(eventPayload);
            } else if (record.key.equalsIgnoreCase("CSession_Start") || record.key.equalsIgnoreCase("CSession_End")) {
                storage.sendEventWithDuration(eventPayload, record.count);
            } else if (record.key.equalsIgnoreCase("App_Background")) {
                storage.sendResumeSession(eventPayload);
            } else if (record.key.equalsIgnoreCase("Session_Record")) {
                // Session_Record sends the raw array text even when urlEncodeEvents is on.
                storage.sendSessionEvents(eventArray.toString());
            } else {
                storage.sendEvent(eventPayload, record.key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startSession() {
        try {

            // Any previous timer is cancelled so repeated startSession calls never leave two
            // tickers running.
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer.purge();
                flushTimer = null;
            }

            flushTimer = new Timer();
            flushTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    tickTiming();
                }
            }, 30000, 30000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            beginTiming();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void endSession() {

        try {
            // The timer is stopped before the final report so no later tick adds time after it.
            if (flushTimer != null) {
                flushTimer.cancel();
                flushTimer.purge();
                flushTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            pauseTiming();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
