/*
 * Every Window.Callback method forwards to wrappedCallback; when it is null, methods return false
 * or null and void methods do nothing, except that the two-argument onWindowStartingActionMode
 * returns null without forwarding. Recording happens before forwarding in dispatchKeyEvent and
 * dispatchTouchEvent, and after forwarding in onWindowFocusChanged. Swipes are detected across
 * separate dispatchTouchEvent calls through the down and up coordinate fields, so a down on an
 * empty area must come before the matching up. onWindowFocusChanged records one Screen_Resume
 * event after SessionRecorder.sessionStarted is set, then clears the flag.
 */
package velverix.analytics.recording;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import velverix.context.util.DeviceInfo;

// Wraps an activity's window callback to record user interaction; every event is also passed on to the original callback.
public class WindowCallbackWrapper implements Window.Callback {
    /**
     * Each wrapper forwards to the callback it wrapped.
     */
    public Window.Callback wrappedCallback;
    /**
     * Used for the root view and application context of every recorded event.
     */
    Activity activity;
    final String logTag = "ActivityWindowCallback";

    /**
     * A downX of 0 means no swipe has started: a down over a found view resets these to 0, and an
     * up is ignored until a down on an empty area has set them.
     */
    private float downX = 0, upX = 0;
    private float downY = 0, upY = 0;

    public WindowCallbackWrapper(Window.Callback wrappedCallback, Activity activity) {
        this.wrappedCallback = wrappedCallback;
        this.activity = activity;
    }

    @SuppressLint("NewApi")
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Pure forwarding, like the other dispatch and panel methods without their own comment:
        // nothing is recorded here.
        return wrappedCallback != null ? wrappedCallback.dispatchGenericMotionEvent(event) : false;
    }

    /**
     * The back key is recorded only on ACTION_UP, so one press gives one event. The event is
     * forwarded and the wrapped callback's result returned.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                SessionRecorder rec = new SessionRecorder();
                rec.recordEvent(activity.getWindow().getDecorView().getRootView(),
                        SessionRecorder.EventType.Key_Back_Event, null, null, null, activity, activity.getApplicationContext());

            }
        }

        return wrappedCallback != null ? wrappedCallback.dispatchKeyEvent(event) : false;
    }

    @SuppressLint("NewApi")
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrappedCallback != null ? wrappedCallback.dispatchKeyShortcutEvent(event) : false;
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrappedCallback != null ? wrappedCallback.dispatchPopulateAccessibilityEvent(event) : false;
    }

    /**
     * A touch that hits no view found by findViewAt is tracked as a possible swipe. A down on a
     * found view is recorded as a Touch_Event. In both cases the event is then forwarded.
     */
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The view lookup uses window-relative getX/getY, while the recorded points use raw screen
        // coordinates.
        View decorView = activity.getWindow().getDecorView().getRootView();
        View touchedView = DeviceInfo.findViewAt((ViewGroup) decorView, (int) motionEvent.getX(), (int) motionEvent.getY());

        // Clearing the state on a down over a view stops a later up from pairing with an older
        // empty-area down.
        if (touchedView != null) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downX = 0;
                upX = 0;
                downY = 0;
                upY = 0;
            }
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
            } else {
                // An up without a tracked down, or any move event, changes nothing here and is
                // only forwarded.
                if (downX != 0 && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    upX = motionEvent.getRawX();
                    upY = motionEvent.getRawY();

                    // Thresholds are in pixels. Vertical travel over 250 counts as vertical, but
                    // if horizontal travel is also over 250 the up is forwarded without
                    // recording. For example, down (100, 900) and up (130, 500) give dy 400
                    // and dx 30, which records Scroll_Up.
                    if (Math.abs(downY - upY) > 250) {
                        if (Math.abs(downX - upX) > 250)
                            return wrappedCallback != null ? wrappedCallback.dispatchTouchEvent(motionEvent) : false;

                        // Because vertical travel is already over 250 here, one of these two
                        // checks always holds, so every vertical swipe that passes the horizontal
                        // limit is recorded.
                        if (downY - upY > 120) {
                            SessionRecorder rec = new SessionRecorder();
                            rec.recordEvent(decorView, SessionRecorder.EventType.Scroll_Up_Event,
                                    touchedView, new Point((int) downX, (int) downY), new Point((int) upX, (int) upY), activity, activity.getApplicationContext());
                        } else if (upY - downY > 120) {
                            SessionRecorder rec = new SessionRecorder();
                            rec.recordEvent(decorView, SessionRecorder.EventType.Scroll_Down_Event,
                                    touchedView, new Point((int) downX, (int) downY), new Point((int) upX, (int) upY), activity, activity.getApplicationContext());
                        }
                    } else {
                        // Horizontal travel of 120 px or less records nothing. Down (100, 500) and
                        // up (300, 520) give dx of -200, which records Scroll_Right. In every
                        // swipe event the touched view is null, since swipes are tracked only when
                        // no view was found.
                        if (downX - upX >= 0 && Math.abs(downX - upX) > 120) {
                            SessionRecorder rec = new SessionRecorder();
                            rec.recordEvent(decorView, SessionRecorder.EventType.Scroll_Left_Event,
                                    touchedView, new Point((int) downX, (int) downY), new Point((int) upX, (int) upY), activity, activity.getApplicationContext());
                        } else if (downX - upX <= 0 && Math.abs(upX - downX) > 120) {
                            SessionRecorder rec = new SessionRecorder();
                            rec.recordEvent(decorView, SessionRecorder.EventType.Scroll_Right_Event,
                                    touchedView, new Point((int) downX, (int) downY), new Point((int) upX, (int) upY), activity, activity.getApplicationContext());
                        }
                    }
                }
            }
        }

        // A down on a found view records one Touch_Event at the raw down point, whatever happens
        // with the later events of that gesture.
        if (touchedView != null) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchedView instanceof View) {
                    SessionRecorder rec = new SessionRecorder();
                    rec.recordEvent(decorView, SessionRecorder.EventType.Touch_Event,
                            touchedView, new Point((int) motionEvent.getRawX(), (int) motionEvent.getRawY()), null, activity, activity.getApplicationContext());
                }
            }
        }

        return wrappedCallback != null ? wrappedCallback.dispatchTouchEvent(motionEvent) : false;
    }

    public boolean dispatchTrackballEvent(MotionEvent event) {
        return wrappedCallback != null ? wrappedCallback.dispatchTrackballEvent(event) : false;
    }

    @SuppressLint("NewApi")
    public void onActionModeFinished(ActionMode mode) {
        if (wrappedCallback != null)
            wrappedCallback.onActionModeFinished(mode);
    }

    @SuppressLint("NewApi")
    public void onActionModeStarted(ActionMode mode) {
        if (wrappedCallback != null)
            wrappedCallback.onActionModeStarted(mode);
    }

    public void onAttachedToWindow() {
        if (wrappedCallback != null)
            wrappedCallback.onAttachedToWindow();
    }

    public void onContentChanged() {
        if (wrappedCallback != null)
            wrappedCallback.onContentChanged();
    }

    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrappedCallback != null ? wrappedCallback.onCreatePanelMenu(featureId, menu) : false;
    }

    public View onCreatePanelView(int featureId) {
        return wrappedCallback != null ? wrappedCallback.onCreatePanelView(featureId) : null;
    }

    public void onDetachedFromWindow() {
        if (wrappedCallback != null)
            wrappedCallback.onDetachedFromWindow();
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrappedCallback != null ? wrappedCallback.onMenuItemSelected(featureId, item) : false;
    }

    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrappedCallback != null ? wrappedCallback.onMenuOpened(featureId, menu) : false;
    }

    public void onPanelClosed(int featureId, Menu menu) {
        if (wrappedCallback != null)
            wrappedCallback.onPanelClosed(featureId, menu);
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return wrappedCallback != null ? wrappedCallback.onPreparePanel(featureId, view, menu) : false;
    }

    public boolean onSearchRequested() {
        return wrappedCallback != null ? wrappedCallback.onSearchRequested() : false;

    }

    @SuppressLint("NewApi")
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrappedCallback != null ? wrappedCallback.onSearchRequested(searchEvent) : false;
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (wrappedCallback != null)
            wrappedCallback.onWindowAttributesChanged(attrs);
    }

    /**
     * Forwarding happens before recording, so the app's own focus handling runs first.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (wrappedCallback != null)
            wrappedCallback.onWindowFocusChanged(hasFocus);
        try {
            if (SessionRecorder.sessionStarted) {

                // The flag is cleared before recording, so later focus changes record no further
                // resume events.
                SessionRecorder.sessionStarted = false;
                SessionRecorder rec = new SessionRecorder();
                // Uses the decor view itself rather than its root view, unlike the other events in
                // this class.
                rec.recordEvent(activity.getWindow().getDecorView(),
                        SessionRecorder.EventType.Screen_Resume_Event, null, null, null, activity, activity.getApplicationContext());
            }
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrappedCallback != null ? wrappedCallback.onWindowStartingActionMode(callback) : null;
    }

    @Override
    @Nullable
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // Returns null and does not call the wrapped callback.
        return null;
    }
}
