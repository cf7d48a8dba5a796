package velverix.ruleengine.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.analytics.handler.EventSender2;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.ui.CampaignActivity;
import velverix.core.constants.SdkEnums;

/**
 * Campaigns stored in the cache as the sync hands them on, then shown by the rule engine's
 * evaluations. Storing campaigns that are to be shown fires a TIME evaluation by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignRulesTest extends SdkTestSupport {

    private static final String TIME = SdkEnums.CampaignTrigger.TimeEventName.TIME.toString();

    @Test
    public void timeTriggerShowsPushCampaignsUpToTheirShowCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The empty icon url ("ni") is skipped rather than downloaded, so it does not block the show.
        store(app, "[{'_id':'push-once','t':'PUSH','st':100,'allweek':true,'allday':true,'fre':{'show':'1'},"
                + "'data':{'title':'Sale today','text':'Half price'}},"
                + "{'_id':'push-always','t':'PUSH','st':120,'allweek':true,'allday':true,"
                + "'fre':{'show':'always','interval':0,'iUnit':'ss'},"
                + "'data':{'title':'New arrivals','text':'Come and see','ni':''}}]");
        assertEquals(list("New arrivals: Come and see", "Sale today: Half price"), notifications(app));

        // Past its show count of 1 the first campaign stays away; the other shows again.
        clearNotifications(app);
        trigger();
        assertEquals(list("New arrivals: Come and see"), notifications(app));

        // A second set-up without restart keeps the one receiver; its tick runs a TIME evaluation.
        clearNotifications(app);
        TimeTickReceiver.setupTimeTickReceiver(app, true);
        TimeTickReceiver.setupTimeTickReceiver(app, false);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        awaitEvaluation();
        assertEquals(list("New arrivals: Come and see"), notifications(app));
    }

    @Test
    public void inAppCampaignsShowOnePerForegroundSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first campaign's mode is unknown: it is never shown and does not use up a session.
        store(app, "[" + inApp("in-app-banner", "Banner") + "," + inApp("in-app-mini", "Mini") + ","
                + inApp("in-app-header", "Header") + "," + inApp("in-app-footer", "Footer") + "]");
        // In the background (no session) neither the sync's evaluation nor a trigger shows one.
        trigger();
        assertNull(shadowOf(app).getNextStartedActivity());

        String[] modes = {"Mini", "Header", "Footer"};
        for (String mode : modes) {
            ActivityController<Activity> session = Robolectric.buildActivity(Activity.class).setup();
            trigger();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull("no campaign screen for " + mode, started);
            assertEquals(CampaignActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(mode, started.getStringExtra("mode"));
            assertEquals("in-app-" + mode.toLowerCase(), started.getStringExtra("campaignId"));
            // One non-push campaign per session.
            assertNull(shadowOf(app).getNextStartedActivity());
            session.pause().stop().destroy();
        }

        // Every campaign has had its one show.
        Robolectric.buildActivity(Activity.class).setup();
        trigger();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void audienceAndEventConditionsDecideTheShow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // push-this-app carries a second condition without "category", which is skipped.
        // push-other-app fails its audience when stored and is dropped; push-long-users is stored
        // (its operand is not checked at sync) and fails at evaluation. The event condition of
        // push-share names the event in other case.
        store(app, "[{'_id':'push-this-app','t':'PUSH','allweek':true,'allday':true,'fre':{'show':'1'},"
                + "'aud':{'who':[{'operand':'ap','operator':'eq','value':'" + pkg + "','category':'Device'},"
                + "{'operand':'ap','operator':'eq','value':'com.other.app'}]},"
                + "'data':{'title':'This app','text':'a'}},"
                + "{'_id':'push-other-app','t':'PUSH','allweek':true,'allday':true,"
                + "'aud':{'who':[{'operand':'ap','operator':'eq','value':'com.other.app','category':'Device'}]},"
                + "'data':{'title':'Other app','text':'b'}},"
                + "{'_id':'push-long-users','t':'PUSH','allweek':true,'allday':true,"
                + "'aud':{'who':[{'operand':'tsd','operator':'gt','value':1000,'category':'App Usage'}]},"
                + "'data':{'title':'Long users','text':'c'}},"
                + eventPush("push-buy", "evt_buy", "Bought") + ","
                + eventPush("push-share", "Evt_Share", "Shared") + "]");
        assertEquals(list("This app: a"), notifications(app));

        // The event campaigns wait for their events, whatever the TIME evaluation.
        clearNotifications(app);
        trigger();
        assertEquals(list(), notifications(app));

        EventSender2.postIntEvent("evt_buy", "", 1);
        awaitNotification(app, "Bought: x");
        assertEquals(list("Bought: x"), notifications(app));

        clearNotifications(app);
        EventSender2.postIntEvent("evt_share", "", 1);
        awaitNotification(app, "Shared: x");
        assertEquals(list("Shared: x"), notifications(app));
    }

    @Test
    public void atRiskShowIsCountedOnceAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new CampaignSyncTask(null, app).storeAtRiskCampaigns(("[" + inApp("at-risk", "Mini") + "]").replace('\'', '"'), "", "", "");
        // Storing sends a Received event, whose evaluation ends before the session starts.
        settle();
        awaitEvaluation();
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        trigger();
        assertEquals("at-risk", shadowOf(app).getNextStartedActivity().getStringExtra("campaignId"));
        // The pass that showed it does not write its old show count back: it is not shown again.
        assertEquals(1, CacheDatabase.getInstance(app).query(CacheDatabase.CacheTable.EAppAtRiskCmpTbl, 0, "")
                .get(0).getShownCount());
        trigger();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sinceCountsFromTheStartDateAndTimeRangesIncludeTheirEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now 10:00:05, so minute 0 of the range's end hour.
            long day = 24 * 3600 * 1000L;
            long offset = (10 * 3600 * 1000L + 5000 - System.currentTimeMillis() % day + day) % day;
            TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "ten"));
            long localNow = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // No evt_none for an hour since the start date, two hours ago.
            store(app, "[{'_id':'since','t':'PUSH','allweek':true,'allday':true,'sd':" + (localNow - 7200000)
                    + ",'ed':" + (localNow + 7200000) + ",'aud':{'what':[{'operand':'evt_none','operator':'eq',"
                    + "'value':false,'process':true,'since':{'time':3600}}]},'data':{'title':'Since','text':'x'}},"
                    + timed("in", "9-10", "Inside") + "," + timed("nin", "8-9", "Outside") + "]");
            // The sync's own trigger carries event data that fails every event condition.
            trigger();
            assertEquals(list("Inside: x", "Outside: x", "Since: x"), notifications(app));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A push campaign, shown once, in or out of the hour range. */
    private static String timed(String operator, String range, String title) {
        return "{'_id':'" + title + "','t':'PUSH','allweek':true,'allday':true,'fre':{'show':'1'},"
                + "'aud':{'when':[{'operand':'time','operator':'" + operator + "','value':['" + range + "']}]},"
                + "'data':{'title':'" + title + "','text':'x'}}";
    }

    /** An in-app campaign of the mode, shown once, without images. */
    private static String inApp(String id, String mode) {
        return "{'_id':'" + id + "','t':'IN-APP','allweek':true,'allday':true,'fre':{'show':'1'},"
                + "'data':{'mode':'" + mode + "','title':'" + mode + " title','text':'" + mode + " text'}}";
    }

    /** A push campaign, shown once, waiting for the event. */
    private static String eventPush(String id, String event, String title) {
        return "{'_id':'" + id + "','t':'PUSH','allweek':true,'allday':true,'fre':{'show':'1'},"
                + "'aud':{'what':[{'operand':'" + event + "','operator':'eq','value':true,'process':true}]},"
                + "'data':{'title':'" + title + "','text':'x'}}";
    }

    /**
     * Stores the campaigns (single quotes standing for double) as the sync hands them on, and lets
     * the evaluation that storing fires end.
     */
    private static void store(Context context, String campaigns) throws Exception {
        new CampaignSyncTask(null, context).processCampaigns(campaigns.replace('\'', '"'), "", "", "");
        awaitEvaluation();
    }

    /** A TIME trigger as the SDK makes it, and the evaluation it runs. */
    private static void trigger() throws Exception {
        Api.getInstance().triggerCampaigns("", "", TIME);
        awaitEvaluation();
    }

    /**
     * Waits for the notification an evaluation started off the main thread posts, then for that
     * evaluation to end.
     */
    private static void awaitNotification(final Context context, final String shown) throws Exception {
        waitFor(shown, () -> notifications(context).contains(shown));
        awaitEvaluation();
    }

    /**
     * Waits until the rule engine's evaluation has ended. Its flag is set when a trigger is taken
     * and cleared by onPostExecute on the main looper, which waitFor idles. settle() alone is not
     * enough: the pool hands a task to a thread before counting it active.
     */
    private static void awaitEvaluation() throws Exception {
        final Field running = RuleEngineScheduler.class.getDeclaredField("running");
        running.setAccessible(true);
        waitFor("campaign evaluation", () -> !running.getBoolean(null));
    }

    /** "title: text" of every posted notification, sorted. */
    private static List<String> notifications(Context context) {
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf(manager(context)).getAllNotifications()) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Collections.sort(shown);
        return shown;
    }

    private static void clearNotifications(Context context) {
        manager(context).cancelAll();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<String> list(String... items) {
        List<String> sorted = new ArrayList<>();
        Collections.addAll(sorted, items);
        Collections.sort(sorted);
        return sorted;
    }
}
