/*
 * Holds one shared instance that turns watcher decisions into on-screen responses. Most actions
 * build an intent for ZenroRelActivity in a new task kept out of recents, set a boolean extra
 * naming the screen to show plus its data, and start it from the application context; except for
 * the video screen, they then log an incident with DeviceInterruptionHandler. blockApp first
 * passes a throttle, jumps to the home screen and waits 300 ms. The airplane-mode and switch-user
 * paths only send begin events.
 */
package app.watchers;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenrorel.R;
import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.main.ZenroRelActivity;

import app.accessibility.AccessibilityHelper;
import app.devicelock.DeviceLockManager;
import app.diagnostics.DebugIntent;
import app.diagnostics.Logger;
import app.diagnostics.Throttle;
import app.monitor.DeviceInterruptionHandler;

import scan.ActionBase;

/**
 * Watchers use an instance of this object to perform an action in response to an event.
 */
public class WatcherActions extends ActionBase {
    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance, so blockCooldown below is shared by all callers.
     */
    private static WatcherActions INSTANCE = new WatcherActions();

    private Throttle blockCooldown = new Throttle(3000);

    private WatcherActions() {

    }

    public static WatcherActions getInstance() {
        return INSTANCE;
    }

    /**
     * Runs from blockApp's delayed main-looper post; the package name travels in the intent extra
     * and starts the incident text, which ends with the localized reason.
     */
    private static void startBlockAppActivity(Context context, String packageName) {
        Intent intent = new DebugIntent(context.getApplicationContext(), ZenroRelActivity.class);

        // start in a new task and keep the screen out of the recents list
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("block_app", true);
        intent.putExtra("block_app_package_name", packageName);
        context.getApplicationContext().startActivity(intent);

        DeviceInterruptionHandler.getInstance(context).createIncident(
                "BLOCK_APP", packageName + " " +
                        context.getString(R.string.device_interruption_reason_watcher_blocked_an_app),
                0, System.currentTimeMillis());
    }

    /**
     * Unlike the block launchers this records no incident; only the intent is sent.
     */
    private static void startVideoInterferenceActivity(Context context, String packageName) {
        Intent intent = new DebugIntent(context.getApplicationContext(), ZenroRelActivity.class);

        // start in a new task and keep the screen out of the recents list
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("video_playback_interference_detected_extra", true);
        intent.putExtra("video_playback_interference_detected_app_package", packageName);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Not throttled and with no home jump, unlike blockApp, so every call opens a screen. The
     * message goes into the intent and starts the incident text, and the repeat severity is read
     * from ActionBase at the moment of the call. RepeatBlockTracker calls this for a repeat
     * offender.
     */
    @Override
    public void blockAction(Context context, String messageToAp) {
        Logger.logWarn("WatcherActions", "blockAction " + messageToAp);

        Intent intent = new DebugIntent(context.getApplicationContext(), ZenroRelActivity.class);

        // start in a new task and keep the screen out of the recents list
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("block_action", true);
        intent.putExtra("block_action_repeat_severity", ActionBase.getRepeatSeverity());
        intent.putExtra("block_action_message_to_ap", messageToAp);
        context.getApplicationContext().startActivity(intent);

        DeviceInterruptionHandler.getInstance(context).createIncident(
                "BLOCK_ACTION", messageToAp + " " +
                        context.getString(R.string.device_interruption_reason_watcher_blocked_an_app),
                1, System.currentTimeMillis());
    }

    @Override
    public void blockVpnAction(Context context) {
        Logger.logWarn("WatcherActions", "blockVPNAction");

        Intent intent = new DebugIntent(context.getApplicationContext(), ZenroRelActivity.class);

        // start in a new task and keep the screen out of the recents list
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("block_action_vpn_extra", true);
        context.getApplicationContext().startActivity(intent);

        // The incident uses a fixed VPN reason string and the same 1 that blockAction passes,
        // where startBlockAppActivity passes 0.
        DeviceInterruptionHandler.getInstance(context).createIncident(
                "BLOCK_ACTION", context.getString(
                        R.string.device_interruption_reason_device_locked_vpn),
                1, System.currentTimeMillis());
    }

    /**
     * Delegates entirely to DeviceLockManager; no screen is started from here.
     */
    @Override
    public void onServiceEvent(Context context) {
        DeviceLockManager.getInstance(context).lockIfWithinGracePeriod();
    }

    @Override
    public void postVideoProblemsNotification(Context context, String packageName) {
        Logger.logWarn("WatcherActions", "postVideoProblemsNotification: " + packageName);

        // The launch is handed to goBack as a callback, so the interference screen starts only
        // when goBack runs it, not here.
        AccessibilityHelper.goBack(() -> startVideoInterferenceActivity(context, packageName));
    }

    @Override
    public void postAirplaneModeNotification(Context context) {
        // Only a begin event is sent, with no activity. The arguments match
        // postSwitchUserNotification except for the reason text and true instead of false in the
        // seventh position.
        DeviceInterruptionHandler.getInstance(context).sendBeginEvent(
                "ACTIVATE_AIRPLANE_MODE",
                "monitoring_active",
                context.getString(R.string.device_interruption_reason_airplane_mode),
                2,
                System.currentTimeMillis(),
                10000L,
                true,
                null);
    }

    @Override
    public void postSwitchUserNotification(Context context, String newProfileName) {
        DeviceInterruptionHandler.getInstance(context).sendBeginEvent(
                "SWITCH_USER_ACCOUNT",
                "monitoring_active",
                context.getString(R.string.device_interruption_reason_switch_user) + " " + newProfileName,
                2,
                System.currentTimeMillis(),
                10000L,
                false,
                null);
    }

    public void blockApp(Context context, String packageName) {

        // One throttle covers all packages, so a second blocked app inside the window is also
        // skipped, with no log and no home action.
        if (blockCooldown.tryAcquire()) {
            Logger.logWarn("WatcherActions", "blockApp " + packageName);

            MyAccessibilityServiceAdvanced.getInstance().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);

            // wait .3 seconds for the accessibility service to jump to home
            Handler handler = new Handler(Looper.getMainLooper());
            // The handler is bound to the main looper, so the block screen and its incident are
            // created on the main thread 300 ms later, whichever thread called blockApp.
            handler.postDelayed(() -> startBlockAppActivity(context, packageName), 300);
        }
    }
}
