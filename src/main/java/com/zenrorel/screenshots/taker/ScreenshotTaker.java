package com.zenrorel.screenshots.taker;

import android.content.Context;

import app.diagnostics.Logger;

import common.AppPrefs;

/**
 * Keeps the user's screen capture permission and the time until which no screenshots are taken.
 */
public class ScreenshotTaker {
    private static ScreenshotTaker instance;
    private final Context context;

    private ScreenshotTaker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScreenshotTaker getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenshotTaker(context);
        }
        return instance;
    }

    /** The user allowed screen capture in PermissionActivity. */
    public boolean isPermissionGranted() {
        return AppPrefs.getPrefs(context).getBoolean("screen_capture_granted", false);
    }

    /** No screenshots until the time; afterwards runs once that is stored. */
    public void disable(long untilMillis, String reason, Runnable afterwards) {
        AppPrefs.getPrefs(context).edit().putLong("screenshots_disabled_until", untilMillis).apply();
        Logger.logInfo("ScreenshotTaker", "Screenshots disabled until " + untilMillis + ": " + reason);
        if (afterwards != null) {
            afterwards.run();
        }
    }
}
