/*
 * Records keyboard and focus activity for one activity by adding a global focus listener and a
 * global layout listener to its root view's tree observer. register stores the activity in a
 * static field that both listeners read, so it must run before they fire; unregister removes them
 * again. The focus listener records lost, edited, gained and selected events as focus moves
 * between views. The layout listener estimates the keyboard height after each layout and records
 * only changes between shown and hidden. The state is static, so all activities share one listener
 * pair and one visibility flag.
 */
package velverix.analytics.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;

public class KeyboardFocusTracker {
    /**
     * The latest estimate in pixels from the layout listener; 0 or less means no keyboard.
     */
    public static int keyboardHeight;
    /**
     * Changes only in the layout listener, so show and hide events are recorded once per
     * transition.
     */
    public static boolean keyboardVisible;
    /**
     * Set by register and unregister, and read by both listeners for the root view and application
     * context.
     */
    private static Activity activity;
    /**
     * One shared instance, attached to the field that gains focus and removed from the one that
     * loses it.
     */
    private static KeyboardFocusTracker.EditTextWatcher textWatcher = new EditTextWatcher();
    /**
     * The field that last gained focus; leaving this same field also records a Text_Edited event.
     */
    private static EditText lastEditText;

    private static ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        private final String logTag = "FocusChangeListener";

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Old-focus and new-focus handling are wrapped in separate try blocks, so a failure
            // while recording the loss does not block the gain.
            try {
                try {
                    // When the old focus is an EditText, the else branch is skipped: moving from a
                    // field to a button records only the loss, with no View_Select.
                    if (oldFocus != null && oldFocus instanceof EditText) {
                        EditText editText = (EditText) oldFocus;
                        editText.removeTextChangedListener(textWatcher);
                        // Text_Edited is recorded before Text_Focused_Lost for the same field.
                        if (lastEditText != null && editText == lastEditText) {
                            SessionRecorder rec = new SessionRecorder();
                            rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Text_Edited_Event,
                                    editText, null, null, activity, activity.getApplicationContext());
                        }
                        SessionRecorder rec = new SessionRecorder();
                        rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Text_Focused_Lost_Event,
                                editText, null, null, activity, activity.getApplicationContext());
                    } else if (newFocus != null && newFocus instanceof View) {
                        SessionRecorder rec = new SessionRecorder();
                        rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.View_Select_Event,
                               newFocus, null, null, activity, activity.getApplicationContext());
                    }
                }
                catch(Exception e){

                }
                try {
                    if (newFocus != null && newFocus instanceof EditText) {
                        EditText editText = (EditText) newFocus;
                        // Added after the old field's watcher was removed above, so the shared
                        // watcher moves with focus.
                        editText.addTextChangedListener(textWatcher);
                        lastEditText = editText;
                        SessionRecorder rec = new SessionRecorder();
                        rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Text_Focused_Gain_Event,
                                editText, null, null, activity, activity.getApplicationContext());
                        rec = new SessionRecorder();
                        rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Text_Editing_Event,
                                editText, null, null, activity, activity.getApplicationContext());
                    }
                }
                catch(Exception ex){

                }
            } catch (Exception ex) {
            }
        }
    };
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private final String logTag = "LayoutListener";

        // Root view height minus status bar, navigation bar and visible frame height. With a root
        // of 2000, bars of 60 and 120, and a visible frame of 1820, the result is 0 (no keyboard);
        // with a visible frame of 1020, the result is 800. A bar whose dimension resource is not
        // found counts as 0.
        private int computeKeyboardHeight(Activity activity)
        {
            int navbarHeight = 0;
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navbarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }
            int statusbarHeight = 0;
            int statusbarResourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusbarResourceId > 0) {
                statusbarHeight = activity.getResources().getDimensionPixelSize(statusbarResourceId);
            }
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            View contentView = activity.findViewById(android.R.id.content);
            return contentView.getRootView().getHeight() - (statusbarHeight+navbarHeight+r.height());
        }

        @Override
        public void onGlobalLayout() {
            keyboardHeight = computeKeyboardHeight(activity);

            // Events are recorded only when the state flips, so repeated layouts while the
            // keyboard stays open record nothing new.
            if (keyboardHeight <= 0) {
                if (keyboardVisible) {
                    SessionRecorder rec = new SessionRecorder();
                    keyboardVisible = false;
                    rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Keyboard_Hide_Event, null, null, null, activity, activity.getApplicationContext());
                }
            } else {
                if (!keyboardVisible) {
                    SessionRecorder rec = new SessionRecorder();
                    rec.recordEvent(activity.getWindow().getDecorView().getRootView(), SessionRecorder.EventType.Keyboard_Show_Event, null, null, null, activity, activity.getApplicationContext());
                    keyboardVisible = true;
                }
            }
        }
    };

    /**
     * setActivity runs first so the listeners have an activity as soon as they are attached.
     */
    public static void register(Activity activity) {
        KeyboardFocusTracker.setActivity(activity);

        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (rootView != null) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(focusChangeListener);
            observer.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Stores the given activity instead of clearing it, then detaches both listeners from its tree
     * observer.
     */
    public static void unregister(Activity activity) {
        KeyboardFocusTracker.setActivity(activity);

        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (rootView != null) {
            ViewTreeObserver observer = rootView.getViewTreeObserver();
            observer.removeOnGlobalFocusChangeListener(focusChangeListener);
            // removeOnGlobalLayoutListener exists only from API 16; below that the older
            // removeGlobalOnLayoutListener is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                observer.removeOnGlobalLayoutListener(layoutListener);
            } else {
                observer.removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    private static void setActivity(Activity activity) {
        KeyboardFocusTracker.activity = activity;
    }

    /**
     * Every callback is empty, so attaching it records nothing by itself.
     */
    static class EditTextWatcher implements TextWatcher {
        private String logTag = "TextWatcher";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
