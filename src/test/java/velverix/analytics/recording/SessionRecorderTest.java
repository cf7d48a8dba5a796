/*
 * Records a session on a test activity holding a button, an input field and a seek bar, and checks
 * the screenshots taken. Recording is switched on through CommonPrefs; the screenshots are then
 * taken by the wrapper that SessionRecorder puts in place of the window's callback. Each gesture
 * or key dispatched through that callback should add one event to the stored list, and each event
 * names a JPEG in the session folder. The test decodes those JPEGs to see which views are blacked
 * out. It also checks archiving, stopping, and the window callbacks when two activities are
 * resumed.
 */
package velverix.analytics.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velverix.SdkTestSupport;
import velverix.context.util.CommonPrefs;

/**
 * Records a session on an activity of its own. The default graphics mode leaves Canvas.translate
 * without effect on sdk 35, so every view would be drawn at the top left; NATIVE draws them in place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionRecorderTest extends SdkTestSupport {

    /** Three bright views in the top part of a frame; the rest of the frame is empty. */
    public static class RecordedActivity extends Activity {
        /**
         * Kept as fields so the test can find each view's place on the screen.
         */
        FrameLayout root;
        Button button;
        EditText edit;
        SeekBar seek;
        /**
         * Stays -1 until the first touch reaches the activity.
         */
        int lastAction = -1;

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Saves the action before handing it on, so the test can tell whether an event got
            // past the recording wrapper to the activity.
            lastAction = ev.getAction();
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = new FrameLayout(this);
            // The sizes are in pixels; under the mdpi qualifier one dp is one pixel, so the
            // 360x640 screen has these views near its top.
            button = add(new Button(this), Color.YELLOW, 20, 20, 120, 80);
            edit = add(new EditText(this), Color.CYAN, 180, 20, 140, 80);
            seek = add(new SeekBar(this), Color.GREEN, 20, 130, 300, 80);
            setContentView(root);
        }

        private <T extends View> T add(T view, int colour, int left, int top, int width, int height) {
            view.setBackgroundColor(colour);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            root.addView(view, lp);
            return view;
        }
    }

    private static final String SESSION = "rec-session-1";

    private static File sessionDir() {
        // Screenshots of the session are saved in this folder, which archiveSession later zips and
        // deletes.
        return new File(Environment.getExternalStorageDirectory(), "screensCaptured/" + SESSION);
    }

    private static JSONArray events(Context ctx) throws Exception {
        String data = CommonPrefs.getString("sessionEventsValue", ctx);
        // An empty preference means no events have been recorded yet.
        return data.isEmpty() ? new JSONArray() : new JSONArray(data);
    }

    /** Runs the action and returns the event of that type it added; its screenshot must exist. */
    private static JSONObject added(Context ctx, String type, Runnable action) throws Exception {
        int before = events(ctx).length();
        action.run();
        JSONArray after = events(ctx);
        // Starts at the old length, so only events added by this action are searched; the first
        // one of the given type is returned.
        for (int i = before; i < after.length(); i++) {
            JSONObject event = after.getJSONObject(i);
            if (event.getString("et").equals(type)) {
                assertTrue(type, new File(sessionDir(), event.getString("pt")).isFile());
                return event;
            }
        }
        throw new AssertionError("no " + type + " in " + after);
    }

    private static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatches through the window's current callback, so the recording wrapper sees the
        // event when it is installed.
        activity.getWindow().getCallback().dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(RecordedActivity activity, int x1, int y1, int x2, int y2) {
        int[] loc = new int[2];
        // Swipe coordinates are given relative to the root, so the root's place on the screen is
        // added.
        activity.root.getLocationOnScreen(loc);
        touch(activity, MotionEvent.ACTION_DOWN, loc[0] + x1, loc[1] + y1);
        touch(activity, MotionEvent.ACTION_UP, loc[0] + x2, loc[1] + y2);
    }

    /** The screenshot pixels inside the view's area (at the screenshot's scale), inset against JPEG edges. */
    private static int[] pixels(JSONObject event, View view) throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(sessionDir(), event.getString("pt")).toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(shot);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The screenshot may be smaller than the window. If it were half the width, s would be 2,
        // and the button's 20 to 140 pixels would map to 10 to 70, then be inset by 3 to 13 to 67.
        int s = view.getRootView().getWidth() / shot.getWidth();
        int left = loc[0] / s + 3, top = loc[1] / s + 3;
        int right = (loc[0] + view.getWidth()) / s - 3, bottom = (loc[1] + view.getHeight()) / s - 3;
        int[] out = new int[(right - left) * (bottom - top)];
        shot.getPixels(out, 0, right - left, left, top, right - left, bottom - top);
        return out;
    }

    private static boolean allNearBlack(int[] pixels) {
        for (int p : pixels) {
            // A pixel counts as near black when none of its channels is above 60.
            if (Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) > 60) {
                return false;
            }
        }
        return true;
    }

    /** The top-left pixel of the area keeps the view's bright background. */
    private static boolean cornerBright(int[] pixels) {
        int p = pixels[0];
        // The test relies on this one pixel, since it reads a view whose background should show
        // where recording has not masked it.
        return Math.max(Color.red(p), Math.max(Color.green(p), Color.blue(p))) > 180;
    }

    @Test
    public void interactionsAreRecordedWithMaskedScreenshotsAndArchived() throws Exception {
        final RecordedActivity activity = Robolectric.buildActivity(RecordedActivity.class).setup().visible().get();
        final Context ctx = activity.getApplicationContext();

        // Recording off: the window keeps its own callback.
        Window.Callback own = activity.getWindow().getCallback();
        SessionRecorder.startSession(activity);
        // With recording switched off in preferences, startSession leaves the window's callback
        // untouched.
        assertSame(own, activity.getWindow().getCallback());

        CommonPrefs.putBoolean("videoSessionRecordState", true, ctx);
        CommonPrefs.putString("sessionUniqueIDValue", SESSION, ctx);
        CommonPrefs.putString("sessionEventsValue", "", ctx);
        SessionRecorder.startSession(activity);
        // Once the state is on and a session id is set, startSession wraps the window's callback.
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);

        final int[] b = new int[2];
        activity.button.getLocationOnScreen(b);
        JSONObject touched = added(ctx, "TouchEvent", () -> {
            // Points 60 and 40 pixels in are the centre of the 120 by 80 button.
            touch(activity, MotionEvent.ACTION_DOWN, b[0] + 60, b[1] + 40);
            touch(activity, MotionEvent.ACTION_UP, b[0] + 60, b[1] + 40);
        });
        // The EditText is blacked out; the button keeps its colour.
        assertTrue(allNearBlack(pixels(touched, activity.edit)));
        assertTrue(cornerBright(pixels(touched, activity.button)));

        // Moves 290 pixels up with no sideways movement and is recorded as a scroll up; the next
        // swipe moves 260 pixels left.
        added(ctx, "ScrollUpEvent", () -> swipe(activity, 180, 540, 180, 250));
        added(ctx, "ScrollLeftEvent", () -> swipe(activity, 320, 400, 60, 400));
        // A diagonal swipe records nothing, but its up still reaches the app.
        swipe(activity, 20, 540, 320, 230);
        assertEquals(MotionEvent.ACTION_UP, activity.lastAction);

        // One double tap on the button is one DoubleTapEvent.
        int before = events(ctx).length();
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and its offset in ms from the shared down time: a tap, then a
        // second down 150 ms later with a small move before its up.
        int[][] taps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 50}, {MotionEvent.ACTION_DOWN, 150},
                {MotionEvent.ACTION_MOVE, 170}, {MotionEvent.ACTION_UP, 200}};
        for (int[] tap : taps) {
            MotionEvent event = MotionEvent.obtain(t, t + tap[1], tap[0], b[0] + 60, b[1] + 40, 0);
            activity.getWindow().getCallback().dispatchTouchEvent(event);
            event.recycle();
        }
        int doubles = 0;
        for (int i = before; i < events(ctx).length(); i++) {
            doubles += events(ctx).getJSONObject(i).getString("et").equals("DoubleTapEvent") ? 1 : 0;
        }
        // Exactly one DoubleTapEvent must come from these five events.
        assertEquals(1, doubles);

        // A masked view is black in the next screenshot, and no longer once unmasked.
        new SessionRecorder().maskView(activity.seek);
        // The field must not have focus yet, or requestFocus would not raise a gain event.
        assertFalse(activity.edit.hasFocus());
        JSONObject focused = added(ctx, "InputFocusedGainEvent", () -> activity.edit.requestFocus());
        assertTrue(allNearBlack(pixels(focused, activity.seek)));
        // A key the focused input consumes is reported as handled.
        assertTrue(activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        new SessionRecorder().unmaskView(activity.seek);
        JSONObject back = added(ctx, "KeyBackEvent", () -> activity.getWindow().getCallback()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(cornerBright(pixels(back, activity.seek)));
        // The input field stays black after the seek bar is unmasked; only the seek bar's own mask
        // was removed.
        assertTrue(allNearBlack(pixels(back, activity.edit)));

        // The archive holds every screenshot of the session and the folder is removed.
        Set<String> shots = new HashSet<>(Arrays.asList(sessionDir().list()));
        Set<String> named = new HashSet<>();
        JSONArray all = events(ctx);
        for (int i = 0; i < all.length(); i++) {
            named.add(all.getJSONObject(i).getString("pt"));
        }
        // Every file in the folder is named by an event, and every event's screenshot is in the
        // folder.
        assertEquals(named, shots);
        // The time passed in becomes part of the zip's name, as SESSION_1234.zip below.
        new SessionRecorder().archiveSession(ctx, 1234L);
        assertFalse(sessionDir().exists());
        Set<String> zipped = new HashSet<>();
        File zip = new File(Environment.getExternalStorageDirectory(), "screensCaptured/" + SESSION + "_1234.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                zipped.add(e.getName());
            }
        }
        // The zip holds an entry for each screenshot, named as the file was.
        assertEquals(shots, zipped);

        SessionRecorder.stopSession(activity);
        // Stopping puts back the same callback object the window had before recording began.
        assertSame(own, activity.getWindow().getCallback());
    }

    /**
     * Two activities resumed at once, one without a content view, recorded at quality "none";
     * then screenshots taken without a session id.
     */
    @Test
    public void eachWindowKeepsItsCallbackAndNoQualityStillMasks() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CommonPrefs.putBoolean("videoSessionRecordState", true, ctx);
        // Quality "none" must still leave the input field masked, as checked below.
        CommonPrefs.putString("videoSessionRecordQuality", "none", ctx);
        ActivityController<RecordedActivity> first = Robolectric.buildActivity(RecordedActivity.class).setup();
        // This activity has no content view and is resumed together with the first.
        ActivityController<Activity> bare = Robolectric.buildActivity(Activity.class).setup();
        final RecordedActivity activity = first.get();
        // The session id is set after both activities are set up, so their screenshots go to this
        // session's folder.
        CommonPrefs.putString("sessionUniqueIDValue", SESSION, ctx);
        CommonPrefs.putString("sessionEventsValue", "", ctx);

        Runnable back = () -> activity.getWindow().getCallback()
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(allNearBlack(pixels(added(ctx, "KeyBackEvent", back), activity.edit)));

        // Without a session id the archive zips nothing and keeps the screenshots.
        CommonPrefs.putString("sessionUniqueIDValue", "", ctx);
        back.run();
        // With an empty session id, screenshots go to this fixed folder instead of one named after
        // the session.
        File noSession = new File(Environment.getExternalStorageDirectory(), "screensCaptured/noSessionFldIdSessionRcrd");
        assertEquals(1, noSession.list().length);
        new SessionRecorder().archiveSession(ctx, 1L);
        // Without a session id, archiving leaves the folder and its one file in place.
        assertEquals(1, noSession.list().length);

        first.pause();
        // After pause, each window's callback is its own activity again, not the wrapper and not
        // the other activity.
        assertSame(activity, activity.getWindow().getCallback());
        bare.pause();
        assertSame(bare.get(), bare.get().getWindow().getCallback());
    }
}
