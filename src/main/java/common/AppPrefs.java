package common;

import android.content.Context;
import android.content.SharedPreferences;

import app.diagnostics.DeviceUtils;
import app.diagnostics.Logger;

/**
 * The app's settings, and the checks and error reports that its classes make.
 */
public abstract class AppPrefs {
    private static final String TAG = "AppPrefs";

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("zenrorel", Context.MODE_PRIVATE);
    }

    /** The server has accepted this device and given it an id. */
    public static boolean isRegistered(Context context) {
        return getPrefs(context).getString("device_id", null) != null;
    }

    /** The server has sent this device's settings. */
    public static boolean isConfigured(Context context) {
        return getPrefs(context).contains("device_settings");
    }

    /** Throws in debug mode only. */
    public static void check(boolean condition, String failureInfo) {
        DeviceUtils.debugCheck(condition, failureInfo);
    }

    public static void assertTrue(boolean condition, String failureInfo) {
        DeviceUtils.checkCondition(condition, failureInfo);
    }

    public static void logError(String message, Throwable error) {
        Logger.logErrorWithCause(TAG, message, error);
    }

    public static void logWarning(String message) {
        Logger.logWarn(TAG, message);
    }

    public static void reportError(String failureInfo) {
        DeviceUtils.reportError(failureInfo);
    }

    public static void reportException(String failureInfo, Throwable cause) {
        DeviceUtils.reportErrorWithCause(failureInfo, cause);
    }
}
