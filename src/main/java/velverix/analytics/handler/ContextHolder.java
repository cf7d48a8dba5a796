package velverix.analytics.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * EventSender's queue of request query strings. It lives in its own preferences file as a JSON
 * array, so requests that could not be sent survive a restart and go out on a later flush.
 */
public class ContextHolder {
    private static final String PREFS_NAME = "VelverixEventQueue";
    private static final String QUEUE_KEY = "requests";
    // One lock for every holder, since each one reads and rewrites the same stored array.
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;

    public ContextHolder(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private JSONArray load() {
        try {
            return new JSONArray(prefs.getString(QUEUE_KEY, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Appends a request at the end of the queue.
     */
    public void addRequest(String request) {
        synchronized (LOCK) {
            JSONArray queue = load();
            queue.put(request);
            prefs.edit().putString(QUEUE_KEY, queue.toString()).commit();
        }
    }

    /**
     * A copy of the queued requests, oldest first.
     */
    public List<String> getRequests() {
        synchronized (LOCK) {
            JSONArray queue = load();
            List<String> requests = new ArrayList<>();
            for (int i = 0; i < queue.length(); i++) {
                requests.add(queue.optString(i));
            }
            return requests;
        }
    }

    /**
     * Removes the first queued copy of the request, if it is still there.
     */
    public void removeRequest(String request) {
        synchronized (LOCK) {
            JSONArray queue = load();
            for (int i = 0; i < queue.length(); i++) {
                if (request.equals(queue.optString(i))) {
                    queue.remove(i);
                    prefs.edit().putString(QUEUE_KEY, queue.toString()).commit();
                    return;
                }
            }
        }
    }
}
