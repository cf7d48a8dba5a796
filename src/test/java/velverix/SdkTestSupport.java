package velverix;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.junit.After;

import velverix.context.util.WatchServerHelper;

/**
 * Base of the Robolectric tests. Robolectric makes a new application for every test but keeps the
 * SDK's statics, so after each test the background work is let finish and the singletons and
 * flags go back to their first values.
 */
public abstract class SdkTestSupport {

    /**
     * Idles the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the AsyncTask pool has had nothing running or queued for 200 ms: a task handed
     * to a worker is not counted active at once, and one task often starts the next.
     */
    public static void settle() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] idlePolls = {0};
        waitFor("background work", () -> {
            idlePolls[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idlePolls[0] + 1 : 0;
            return idlePolls[0] >= 10;
        });
    }

    private static void set(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void resetSdk() throws Exception {
        settle();
        WatchServerHelper.killWatchProcess();
        set("velverix.activitysdk.Api", "instance", null);
        set("velverix.context.rules.CacheDatabase", "instance", null);
        set("velverix.analytics.handler.SessionTracker", "instance", null);
        set("velverix.ruleengine.pushmanager.PushManager", "instance", null);
        set("com.google.firebase.FirebaseApp", "instance", null);
        set("velverix.context.counthandler.TimeTickReceiver", "registered", null);
        set("velverix.ruleengine.sync.RuleEngineScheduler", "running", false);
        set("velverix.ruleengine.sync.CampaignSyncTask", "running", false);
        set("velverix.analytics.handler.AppSessionTracker", "sessionActive", false);
        set("velverix.analytics.handler.AppSessionTracker", "sessionCampaignsShown", 0);
        set("velverix.analytics.handler.AppSessionTracker", "sessionForegroundPushes", 0);
        set("velverix.analytics.handler.AppSessionTracker", "sessionBackgroundPushes", 0);
        set("velverix.analytics.handler.AppSessionTracker", "lastPushRuleId", "");
        set("velverix.analytics.handler.AppSessionTracker", "sessionEvents", new JSONArray());
        set("velverix.analytics.recording.SessionRecorder", "sessionStarted", false);
        set("velverix.analytics.recording.SessionRecorder", "enabled", false);
        set("velverix.context.ui.UIEventsHandler", "isCampaignVisible", false);
        set("velverix.activitysdk.ContextSdk", "currentEventName", "");
        set("velverix.activitysdk.ContextSdk", "currentEventData", "");
        set("velverix.analytics.handler.LocationHelper", "lastLocation", null);
        set("velverix.analytics.handler.LocationHelper", "cachedLocation", null);
    }
}
