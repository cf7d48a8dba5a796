/*
 * Tests PackageEventReceiver through Robolectric. Package broadcasts are handed straight to the
 * first receiver registered for them, and the install and remove rows are then read back from
 * CacheDatabase. Feedback campaigns are stored in the feedback table with start (sd) and end (ed)
 * times. The tests then check two cases: a current campaign opens its form url once the app's data
 * folder is deleted, and a future campaign sets an alarm at its start.
 */
package velverix.analytics.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import velverix.SdkTestSupport;
import velverix.activitysdk.Api;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;

@RunWith(RobolectricTestRunner.class)
public class PackageEventReceiverTest extends SdkTestSupport {

    private static void deliver(Application app, String action, String packageName) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            // The package name travels as the intent's data uri; a null name sends the broadcast
            // with no data.
            intent.setData(Uri.parse("package:" + packageName));
        }
        // Calls onReceive directly on the calling thread, so the rows exist as soon as deliver
        // returns.
        shadowOf(app).getReceiversForIntent(intent).get(0).onReceive(app, intent);
    }

    private static List<String> packages(Application app, String event) {
        List<String> names = new ArrayList<>();
        // Rows come back in insertion order, which the assertions on the install and remove lists
        // rely on.
        for (CachedApiCall row : CacheDatabase.getInstance(app).query("event = ?", new String[]{event}, null)) {
            names.add(row.getPackageName());
        }
        return names;
    }

    private static CachedApiCall feedbackCampaign(Application app, String data) {
        CachedApiCall campaign = new CachedApiCall();
        // Puts the campaign in the feedback-campaign table, where showFeedbackForm looks for it.
        campaign.setTableName(CacheDatabase.CacheTable.EAppFeedbackCmpTbl.toString());
        campaign.setData(data);
        CacheDatabase.getInstance(app).insert(campaign);
        return campaign;
    }

    private static void deleteRecursively(File file) {
        // Children are deleted first, because File.delete does not remove a directory that still
        // has entries.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Removes the app's data folder and returns the url the watcher then opens. */
    private static Intent removeDataAndAwaitUrl(Application app) throws Exception {
        deleteRecursively(new File(app.getApplicationInfo().dataDir));
        final Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda keeps it for the
        // caller.
        waitFor("feedback url", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        return opened[0];
    }

    @Test
    public void installAndRemoveBroadcastsAddCacheRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        deliver(app, Intent.ACTION_PACKAGE_ADDED, "com.example.one");
        deliver(app, Intent.ACTION_PACKAGE_ADDED, "com.example.two");
        deliver(app, Intent.ACTION_PACKAGE_REMOVED, "com.example.one");
        // a broadcast without data still records the event, with an empty name
        deliver(app, Intent.ACTION_PACKAGE_REMOVED, null);

        assertEquals(List.of("com.example.one", "com.example.two"), packages(app, "install"));
        assertEquals(List.of("com.example.one", ""), packages(app, "remove"));
    }

    @Test
    public void currentFeedbackCampaignOpensFormWhenAppDataIsRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        long now = System.currentTimeMillis();
        // fb-old ended 100 seconds ago and is passed over; fb-now started one second ago and runs
        // for another 100.
        feedbackCampaign(app, new JSONObject().put("_id", "fb-old").put("tid", "t-old")
                .put("sd", now - 200000).put("ed", now - 100000).toString());
        feedbackCampaign(app, new JSONObject().put("_id", "fb-now").put("tid", "t-now")
                .put("sd", now - 1000).put("ed", now + 100000).toString());

        PackageEventReceiver.showFeedbackForm(app);
        // Nothing opens yet; the form waits until the app's data is removed.
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent opened = removeDataAndAwaitUrl(app);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String url = opened.getDataString();
        assertTrue(url, url.contains("did=" + Api.getDeviceId(app)));
        assertTrue(url, url.contains("cid=fb-now"));
        assertTrue(url, url.contains("tid=t-now"));
        // The url carries the device id, the current campaign's _id and tid, and the app key.
        assertTrue(url, url.contains("app_key=test-app-key"));
    }

    @Test
    public void laterFeedbackCampaignSetsAlarmThatShowsFormAtItsStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        long now = System.currentTimeMillis();
        // a campaign without an end date cannot be read and is skipped
        feedbackCampaign(app, new JSONObject().put("_id", "fb-bad").put("tid", "t-bad")
                .put("sd", now - 1000).toString());
        CachedApiCall later = feedbackCampaign(app, new JSONObject().put("_id", "fb-later").put("tid", "t-later")
                .put("sd", now + 50000).put("ed", now + 100000).toString());

        PackageEventReceiver.showFeedbackForm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Only fb-later remains eligible, so the one alarm is set for its start, 50 seconds from
        // now.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(now + 50000, alarm.getTriggerAtMs());

        // the campaign's start has come: the alarm's broadcast reaches DataBackupReceiver
        later.setData(new JSONObject(later.getData()).put("sd", now - 1000).toString());
        CacheDatabase.getInstance(app).update(later);
        // Fires the alarm's PendingIntent directly instead of advancing the clock.
        alarm.operation.send();

        Intent opened = removeDataAndAwaitUrl(app);
        assertTrue(opened.getDataString(), opened.getDataString().contains("cid=fb-later"));
    }
}
