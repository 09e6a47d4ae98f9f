/*
 * Blocks the Samsung browser while screenshots cannot be captured. Each window-content change from
 * that package checks whether screen-capture permission is granted and whether a stored allowance
 * lets the browser run unmonitored; if neither holds, it opens ZenroRelActivity with a block
 * extra. The allowance is a boolean preference that allowSamsungBrowserWithoutMonitoring sets and
 * clearSamsungBrowserAllowance removes, and a static throttle shared by all callers limits the
 * clearing.
 */
package app.watchers;

import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.screenshots.taker.ScreenshotTaker;

import app.accessibility.EventSnapshot;
import app.diagnostics.DebugIntent;
import app.diagnostics.Logger;
import app.diagnostics.Throttle;
import app.exerciser.AccessibilityExerciser;

import common.AppPrefs;

import scan.ScanRequestFactory;
import scan.ScanTask;

public class SamsungBrowserWatcher extends ScanTask
{
    private static final String SAMSUNG_BROWSER_PACKAGE = "com.sec.android.app.sbrowser";

    /**
     * Static, so one throttle, built with 60000, gates clearSamsungBrowserAllowance for every
     * caller in the process rather than once per watcher instance.
     */
    private static Throttle cooldown = new Throttle(60000);
    private Context appContext;

    static void blockSamsungBrowser(Context context) {
        Logger.logWarn("SamsungBrowserWatcher", "blockSamsungBrowserUsage");

        // While the exerciser reports running, no block screen starts and the call only leaves the
        // warning log.
        if (!AccessibilityExerciser.getInstance(context).isRunning()) {
            Intent intent = new DebugIntent(context.getApplicationContext(), ZenroRelActivity.class);

            // start in a new task and keep the screen out of the recents list
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("block_samsung_browser_usage", true);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * A missing key reads as false, so the browser stays blocked until the allowance has been
     * stored as true.
     */
    private static boolean isSamsungBrowserAllowed(Context context) {
        return AppPrefs.getPrefs(context).getBoolean("use_samsung_browser_without_monitoring", false);
    }

    public static void clearSamsungBrowserAllowance(Context context) {
        // tryAcquire runs first and short-circuits, so a call inside the throttle window neither
        // reads nor clears the preference, and a call that passes the throttle uses it up even
        // when no allowance is stored.
        if (cooldown.tryAcquire() && isSamsungBrowserAllowed(context)) {
            AppPrefs.getPrefs(context).edit()
                    .remove("use_samsung_browser_without_monitoring")
                    .apply();
        }
    }

    public static void allowSamsungBrowserWithoutMonitoring(Context context) {
        AppPrefs.getPrefs(context).edit()
                .putBoolean("use_samsung_browser_without_monitoring", true)
                .apply();
    }
    /**
     * Constructor.
     *
     * @param factory                Passed on to the ScanTask.
     *
     * @param context                Any context; the application context is kept.
     */
    public SamsungBrowserWatcher(ScanRequestFactory factory, Context context) {
        super(factory);
        appContext = context.getApplicationContext();
    }

    /**
     * Blocks the Samsung browser when screenshots cannot be taken and the browser has not been
     * allowed without monitoring.
     *
     * @param event          An AccessibilityEvent.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && event.getPackageName().equals(SAMSUNG_BROWSER_PACKAGE)
        ) {
            boolean mediaProjectionPermissionGranted = ScreenshotTaker.getInstance(appContext).isPermissionGranted();
            // Either a granted screen-capture permission or a stored allowance is enough to leave
            // the browser open.
            if (!mediaProjectionPermissionGranted
                    && !isSamsungBrowserAllowed(appContext))
            {
                blockSamsungBrowser(appContext);
            }
        }
    }

    @Override
    public void onServiceEvent(EventSnapshot snapshot) {
    }
}
