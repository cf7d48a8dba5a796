/*
 * Drives the campaign screen and the notification helper under Robolectric and checks what they
 * show and what they write to the API-call cache. Each screen test starts CampaignActivity through
 * its static start(), rebuilds the activity from the intent that call sent, then walks the view
 * tree to find labels and input fields. The rating and survey flows end by polling the cache for a
 * report call whose decoded args carry the campaign id, so a report only has to arrive eventually,
 * not during the click. UIEventsHandler.isCampaignVisible is a static flag shared by the screens
 * and read between steps.
 */
package velverix.context.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velverix.SdkTestSupport;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.core.constants.SdkEnums;

@RunWith(RobolectricTestRunner.class)
public class CampaignScreenTest extends SdkTestSupport {

    @Test
    public void ratingAndSurveyAreReportedToTheCacheWhileUnregistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // If start() sends no intent, open() fails on the null intent before any view is searched.
        Activity rating = open(app, "RATING", "cmp-rate", "{\"title\":\"Rate us\",\"text\":\"How do you like it?\"}");
        assertTrue(UIEventsHandler.isCampaignVisible);
        assertNotNull(findText(rating.getWindow().getDecorView(), "Rate us"));
        // The option label must match a view's whole text; if none does, findText returns null and
        // the click throws, failing the test.
        findText(rating.getWindow().getDecorView(), "4 \u2605").performClick();
        // Choosing a rating finishes the screen and clears the visible flag at once, before any
        // report need be in the cache.
        assertTrue(rating.isFinishing());
        assertFalse(UIEventsHandler.isCampaignVisible);
        // The report is found by campaign id; its args must carry the chosen value 4 and the
        // question id 1000 a rating is reported under.
        String rated = awaitReport(app, "\"campid\":\"cmp-rate\"");
        assertTrue(rated, rated.contains("\"value\":\"4\""));
        assertTrue(rated, rated.contains("\"qid\":1000"));

        Activity survey = open(app, "SURVEY", "cmp-survey", "{\"title\":\"Survey\",\"questions\":["
                + "{\"qid\":\"q1\",\"q\":\"Favourite colour?\"},{\"qid\":\"q2\",\"q\":\"Favourite food?\"}]}");
        assertTrue(UIEventsHandler.isCampaignVisible);
        List<EditText> fields = new ArrayList<>();
        // Fields are gathered in view-tree order, so index 0 must be the first question's field
        // for the answers to line up with q1 and q2.
        collectEditTexts(survey.getWindow().getDecorView(), fields);
        assertEquals(2, fields.size());
        fields.get(0).setText("blue");
        fields.get(1).setText("rice");
        // Submitting clears the visible flag just as choosing a rating does.
        findText(survey.getWindow().getDecorView(), "Submit").performClick();
        assertFalse(UIEventsHandler.isCampaignVisible);
        // Each answer is reported as its own object of qid, value and an empty extra.
        String surveyed = awaitReport(app, "\"campid\":\"cmp-survey\"");
        assertTrue(surveyed, surveyed.contains("{\"qid\":\"q1\",\"value\":\"blue\",\"extra\":\"\"}"));
        assertTrue(surveyed, surveyed.contains("{\"qid\":\"q2\",\"value\":\"rice\",\"extra\":\"\"}"));
    }

    @Test
    public void panelIsPlacedByMode() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(Gravity.CENTER, panelGravity(open(app, "Mini", "cmp-mini", "{}")));
        assertEquals(Gravity.TOP, panelGravity(open(app, "Header", "cmp-head", "{}")));
        assertEquals(Gravity.BOTTOM, panelGravity(open(app, "Footer", "cmp-foot", "{}")));
    }

    @Test
    public void notificationShowsPayloadTitleAndText() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the payload's title and text are checked; the trailing arguments are passed as
        // null.
        new NotificationHelper().showNotification(app, "cmp-push",
                "{\"title\":\"Sale today\",\"text\":\"Half price on everything\"}", null, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow manager lists every posted notification, so this single call must post
        // exactly one.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Sale today", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price on everything", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Starts the screen through start() and builds it from the intent start() sent. */
    private static Activity open(Application app, String mode, String campaignId, String payload) {
        // start() posts the intent instead of building the screen, so the intent is taken back
        // from the shadow and the activity is built from it.
        CampaignActivity.start(app, mode, campaignId, payload, null, null, null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CampaignActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CampaignActivity> controller = Robolectric.buildActivity(CampaignActivity.class, intent);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are searched.
        return controller.setup().get();
    }

    private static int panelGravity(Activity activity) {
        // The content frame's first child is the screen's root and its first child is the panel;
        // the panel's layout params must be FrameLayout ones or the cast throws.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams()).gravity;
    }

    /**
     * Depth-first, pre-order search returning the first TextView, buttons included, whose whole
     * text equals the string, or null if none does.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Adds every EditText in pre-order, parent before children, so the list follows the layout
     * order.
     */
    private static void collectEditTexts(View view, List<EditText> out) {
        if (view instanceof EditText)
            out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectEditTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Waits for a report call in the cache whose decoded "args" holds the marker. */
    private static String awaitReport(Context context, String marker) throws Exception {
        // A one-slot array lets the lambda hand back the matching args, since a captured local
        // must be effectively final.
        String[] found = {null};
        waitFor("a report holding " + marker, () -> {
            for (CachedApiCall call : CacheDatabase.getInstance(context)
                    .query(CacheDatabase.CacheTable.ECachedApiCallsTbl, 0, "")) {
                // Only report calls are looked at; every other cached call is skipped.
                if (call.getApiCallName() != SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI.getCode())
                    continue;
                String data = call.getData();
                // data is read as a form body starting with args=; the value runs to the first &
                // or to the end and is URL-decoded as UTF-8, so "args=%7B%7D&k=v" gives "{}".
                int end = data.indexOf('&');
                String args = URLDecoder.decode(data.substring("args=".length(), end < 0 ? data.length() : end), "UTF-8");
                // A later matching call overwrites an earlier one, so the last match in query
                // order is returned.
                if (args.contains(marker))
                    found[0] = args;
            }
            // The condition holds once any matching report has been found.
            return found[0] != null;
        });
        return found[0];
    }
}
