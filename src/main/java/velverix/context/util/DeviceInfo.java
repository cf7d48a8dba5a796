/*
 * Collects static helpers that read device state (memory, storage, screen, permissions), find the
 * view under a screen point and produce ids and log lines. The four start methods only pick the
 * mode and which images to pass, and hand everything to CampaignActivity.start.
 */
package velverix.context.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.UUID;

import velverix.context.ui.CampaignActivity;

/**
 * Device and view helpers shared by the SDK, and the starts of the campaign screen.
 */
public class DeviceInfo {
    /**
     * Tag under which logDebug writes every SDK debug line.
     */
    private static final String LOG_TAG = "SdkCore";

    /**
     * The deepest visible view that is not a container and whose on-screen rectangle holds the
     * point, or null when the point is over empty space.
     */
    public static View findViewAt(ViewGroup parent, int x, int y) {
        // Children are walked from last to first, since later children are drawn on top and should
        // win a hit.
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            // Invisible and gone views are skipped together with all of their children.
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof ViewGroup) {
                // A container is never returned itself; when none of its children holds the point,
                // the search moves on to its earlier siblings.
                View found = findViewAt((ViewGroup) child, x, y);
                if (found != null) {
                    return found;
                }
            } else {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                // The rectangle's right and bottom edges are outside it: a view at (100, 200) of
                // 50 by 40 covers x 100 to 149 and y 200 to 239, so the point (150, 220) misses
                // it.
                Rect rect = new Rect(location[0], location[1], location[0] + child.getWidth(),
                        location[1] + child.getHeight());
                if (rect.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    public static String generateUniqueId() {
        // A random version 4 UUID, different on each call.
        return UUID.randomUUID().toString();
    }

    public static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        // GET_META_DATA fills the returned info's metaData bundle; throws when the package cannot
        // be found.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    /**
     * Free (type 0) or total (type 1) RAM in KB.
     */
    public static long getMemoryKb(int type, Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Any type other than 0 gives total memory; 2147483648 bytes total becomes 2097152 KB.
        return (type == 0 ? memoryInfo.availMem : memoryInfo.totalMem) / 1024;
    }

    private static StatFs storage(boolean internal) {
        // Internal means the data partition; otherwise the primary external storage.
        File dir = internal ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory();
        return new StatFs(dir.getPath());
    }

    public static long getAvailableStorageKb(boolean internal) {
        return storage(internal).getAvailableBytes() / 1024;
    }

    public static long getTotalStorageKb(boolean internal) {
        return storage(internal).getTotalBytes() / 1024;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the permission for the calling process, or for this app when there is no other
        // caller.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * The SDK's debug log line.
     */
    public static void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void startFullActivity(Context context, String campaignId, String payload, Bitmap image,
                                         Bitmap secondImage, byte[] gif) {
        // Only the full-screen start passes a GIF; the other starts pass null for it.
        CampaignActivity.start(context, "Fullscreen", campaignId, payload, image, secondImage, gif);
    }

    public static void startInAppActivity(Context context, String mode, String campaignId, String payload,
                                          Bitmap image, Bitmap secondImage) {
        CampaignActivity.start(context, mode, campaignId, payload, image, secondImage, null);
    }

    public static void startRatingActivity(Context context, String campaignId, String payload, Bitmap image,
                                           Bitmap secondImage) {
        // The mode strings passed here are the ones CampaignActivity's layout and controls test
        // for.
        CampaignActivity.start(context, "RATING", campaignId, payload, image, secondImage, null);
    }

    public static void startSurveyActivity(Context context, String campaignId, String payload) {
        CampaignActivity.start(context, "SURVEY", campaignId, payload, null, null, null);
    }
}
