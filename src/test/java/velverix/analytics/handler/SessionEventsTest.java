/*
 * Tests how sessions and events reach the request queue. Session state lives in CommonPrefs and in
 * AppSessionTracker's static fields, and queued requests are read back through ContextHolder. The
 * first test drives an activity through start and stop, checking the begin and end requests, the
 * running total of session time and the ids of later sessions. The second posts two events and
 * waits for them to be queued.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.context.util.CommonPrefs;

@RunWith(RobolectricTestRunner.class)
public class SessionEventsTest extends SdkTestSupport {

    /** The parameters of a queued request, events decoded; null when none has that event key. */
    private static Map<String, String> queued(Application app, String eventKey) throws Exception {
        // Each queued request is a query string of key=value pairs joined by &.
        List<String> requests = new ContextHolder(app).getRequests();
        for (String request : requests) {
            Map<String, String> params = new HashMap<>();
            for (String pair : request.split("&")) {
                // Splits at the first = only, so values that contain = stay whole.
                int eq = pair.indexOf('=');
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            String events = params.get("events");
            if (events != null) {
                String decoded = URLDecoder.decode(events, "UTF-8");
                // Only the first event in a request's events array is compared with the key.
                if (new org.json.JSONArray(decoded).getJSONObject(0).getString("key").equals(eventKey)) {
                    params.put("events", decoded);
                    // The request's place in the queue is stored so the test can compare the order
                    // of two requests.
                    params.put("index", String.valueOf(requests.indexOf(request)));
                    return params;
                }
            }
        }
        return null;
    }

    private static JSONObject event(Map<String, String> request) throws Exception {
        return new org.json.JSONArray(request.get("events")).getJSONObject(0);
    }

    @Test
    public void activityStartAndStopQueueSessionRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(Api.getDeviceId(app).isEmpty());

        // A known starting total lets the test check that the ended session's seconds are added to
        // it.
        CommonPrefs.putLong("totalSessionDuration", 100L, app);
        // setup runs create, start and resume, which begins a session.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(AppSessionTracker.sessionActive);
        String sid = CommonPrefs.getString("sessionUniqueIDValue", app);
        assertFalse(sid.isEmpty());
        long firstStart = CommonPrefs.getLong("firstSessionStart", app);
        assertTrue(firstStart > 0);

        // Pausing and stopping the only activity ends the session and queues Session_End.
        controller.pause().stop();
        assertFalse(AppSessionTracker.sessionActive);

        Map<String, String> start = queued(app, "Session_Start");
        assertNotNull(start);
        assertEquals("1", start.get("begin_session"));
        assertEquals("test-app-key", start.get("app_key"));
        assertEquals(Api.getDeviceId(app), start.get("device_id"));
        // The start event carries the same session id that is stored in preferences.
        assertEquals(sid, event(start).getString("sid"));

        Map<String, String> end = queued(app, "Session_End");
        assertNotNull(end);
        assertEquals("1", end.get("end_session"));
        // The duration is in whole seconds and can be 0, because the session lasts only as long as
        // the test.
        int duration = Integer.parseInt(end.get("session_duration"));
        assertTrue(duration >= 0);
        // The session's seconds are added to the stored total.
        assertTrue(CommonPrefs.getLong("totalSessionDuration", app) >= 100L + duration);
        // Unsent requests stay queued in the order they were made.
        assertTrue(Integer.parseInt(start.get("index")) < Integer.parseInt(end.get("index")));

        // A later session gets a new id but keeps the first session's start time.
        Robolectric.buildActivity(Activity.class).setup();
        assertNotEquals(sid, CommonPrefs.getString("sessionUniqueIDValue", app));
        assertEquals(firstStart, CommonPrefs.getLong("firstSessionStart", app));
    }

    @Test
    public void postedEventsReachQueueThroughSessionTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Events are posted from here and reach the queue in the background, so the test polls
        // with waitFor.
        EventSender2.postIntEvent("evt_a", "app", 3);
        EventSender2.postMapEventWithContext("evt_b", "cmp1", Collections.singletonMap("k", "v"), app);

        waitFor("both events queued", () -> queued(app, "evt_a") != null && queued(app, "evt_b") != null);
        Map<String, String> a = queued(app, "evt_a");
        Map<String, String> b = queued(app, "evt_b");
        assertNotNull(a);
        assertNotNull(b);

        JSONObject eventA = event(a);
        assertEquals("app", eventA.getString("appid"));
        assertEquals(3, eventA.getInt("count"));
        JSONObject eventB = event(b);
        assertEquals("cmp1", eventB.getString("campid"));
        // The map event is queued with a count of 1.
        assertEquals(1, eventB.getInt("count"));
        assertEquals("v", eventB.getJSONObject("segmentation").getString("k"));
        // The posted event is also added to the session's own list of events.
        assertTrue(AppSessionTracker.sessionEvents.toString().contains("\"evt_a\""));
    }
}
