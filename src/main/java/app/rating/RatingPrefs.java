/*
 * Wraps one private SharedPreferences file with static typed getters and setters for the rating
 * state. Getters return false, 0 or 0L for absent keys. Setters use apply, so the in-memory value
 * changes at once and the disk write happens asynchronously.
 */
package app.rating;

import android.content.Context;
import android.content.SharedPreferences;

abstract class RatingPrefs {
    public static SharedPreferences getPrefs(Context context) {
        // The file name is the package name plus a fixed suffix, which keeps it apart from the
        // app's other preference files.
        return context.getSharedPreferences(context.getPackageName() + "_RatingManagerPrefs",
                Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0L);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
