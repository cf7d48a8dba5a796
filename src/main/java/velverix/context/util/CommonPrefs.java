/*
 * Reads and writes single values in one private shared-preferences file. Each call opens the file
 * by name through the given context, and each write is saved on its own at once.
 */
package velverix.context.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, in one file. A missing key reads as "", false, -1 or -1.
 */
public class CommonPrefs {
    private static final String PREFS_NAME = "VelverixSdkPrefs";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(String key, Context context) {
        return prefs(context).getInt(key, -1);
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, -1L);
    }

    public static void putString(String key, String value, Context context) {
        // commit writes to disk before returning, so a read right after sees the value; its
        // success result is dropped.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }
}
