package velverix.analytics.recording;

import android.app.Activity;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velverix.context.util.DeviceInfo;

/**
 * Records flings and double taps through a GestureDetector. All state is static, so only one
 * activity is tracked at a time.
 */
public class TouchGestureTracker implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener {
    private static String logTag = "CommonGestures";
    static GestureDetector gestureDetector;
    private static Activity activity;

    /**
     * Each touch is fed to the detector, but false is returned so the touched view still handles
     * the event itself.
     */
    private static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return false;
        }
    };

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Always returns false, so the fling is never consumed. A vertical fling needs more than 250
     * px of vertical travel, no more than 250 px of horizontal travel, and at least 200 px/s of
     * vertical speed. For example, y going from 800 to 300 with dx 40 and velocityY -1500 is
     * Scroll_Up.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        SessionRecorder.EventType eventType = null;

        if (Math.abs(motionEvent1.getY() - motionEvent2.getY()) > 250) { // start and end vertical points are far from each other
            if (Math.abs(motionEvent1.getX() - motionEvent2.getX()) > 250) // end horizontal point is too far from the start point
                return false;

            if (Math.abs(velocityY) < 200) // can't detect vertical scroll because velocity is too small
                return false;

            if (motionEvent1.getY() - motionEvent2.getY() > 120)
                eventType = SessionRecorder.EventType.Scroll_Up_Event;
            else if (motionEvent2.getY() - motionEvent1.getY() > 120)
                eventType = SessionRecorder.EventType.Scroll_Down_Event;

            if (eventType == null)
                return false;
        } else {// we have to check for horizontal scroll to the left or right
            // A horizontal fling needs at least 200 px/s of horizontal speed and more than 120 px
            // of horizontal travel.
            if (Math.abs(velocityX) < 200)
                return false;

            if (motionEvent1.getX() - motionEvent2.getX() > 120)
                eventType = SessionRecorder.EventType.Scroll_Left_Event;
            else if (motionEvent2.getX() - motionEvent1.getX() > 120)
                eventType = SessionRecorder.EventType.Scroll_Right_Event;

            if (eventType == null)
                return false;
        }

        reportGesture(eventType, motionEvent1, motionEvent2);
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent1, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return false;
    }

    /**
     * The detector calls this for the down, move and up events of a double tap; only the down is
     * recorded, so one double tap gives one Double_Event.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            reportGesture(SessionRecorder.EventType.Double_Event, motionEvent, null);
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false;
    }

    /**
     * The static activity and detector are set before any listener is attached. Listeners go on
     * the content view and on every non-container view below it at this moment; views added later
     * are not covered.
     */
    public static void attach(Activity activity) {
        TouchGestureTracker.activity = activity;
        TouchGestureTracker tracker = new TouchGestureTracker();

        gestureDetector = new GestureDetector(activity, tracker);
        gestureDetector.setOnDoubleTapListener(tracker);

        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            view.setOnTouchListener(touchListener);
            attachTouchListeners((ViewGroup) view);
        }
    }

    /**
     * Only leaf views get the listener; nested containers are only walked, not given the listener.
     */
    private static void attachTouchListeners(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof ViewGroup) // is it a container?
                attachTouchListeners((ViewGroup) v);
            else {
                v.setOnTouchListener(touchListener);
            }
        }
    }

    /**
     * motionEvent2 is null for double taps, so end stays null.
     */
    private void reportGesture(SessionRecorder.EventType eventType, MotionEvent motionEvent1, MotionEvent motionEvent2) {
        final View view = activity.getWindow().getDecorView().getRootView();

        View touchedView = DeviceInfo.findViewAt((ViewGroup) view, (int) motionEvent1.getRawX(), (int) motionEvent1.getRawY());

        Point start = null, end = null;
        if (motionEvent1 != null)
            start = new Point((int) motionEvent1.getRawX(), (int) motionEvent1.getRawY());
        if (motionEvent2 != null)
            end = new Point((int) motionEvent2.getRawX(), (int) motionEvent2.getRawY());

        SessionRecorder rec = new SessionRecorder();
        rec.recordEvent(view, eventType, touchedView, start, end, activity, activity.getApplicationContext());
    }

    /**
     * The static state is cleared before the listeners are removed from the same view tree attach
     * walked.
     */
    public static void detach(Activity activity) {
        TouchGestureTracker.activity = null;
        gestureDetector = null;

        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            view.setOnTouchListener(null);
            detachTouchListeners((ViewGroup) view);
        }
    }

    private static void detachTouchListeners(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View v = view.getChildAt(i);
            if (v instanceof ViewGroup) // is it a container?
                detachTouchListeners((ViewGroup) v);
            else {
                v.setOnTouchListener(null);
            }
        }
    }
}
