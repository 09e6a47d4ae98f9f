package app.devicelock;

import common.AppPrefs;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

import com.zenrorel.R;
import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;
import com.zenrorel.locking.MyDeviceAdminReceiver;
import com.zenrorel.main.PermissionActivity;
import com.zenrorel.main.Prompts;
import com.zenrorel.screenshots.taker.ScreenshotTaker;
import com.zenrorel.service.BackgroundService;
import com.zenrorel.service.ServerCommunicator;

import app.diagnostics.DeviceUtils;
import app.diagnostics.Logger;
import app.diagnostics.Throttle;
import app.monitor.DeviceInterruptionHandler;

public class DeviceLockManager {
    private static DeviceLockManager instance;

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;
    private Context context;
    
    private final Throttle throttle = new Throttle(60000L);
    private long lastRequestTime = 0;

    private DeviceLockManager(Context context) {
        AppPrefs.check(context != null, "context should not be null");
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(context, MyDeviceAdminReceiver.class);
        // The application context is kept rather than the caller's, which may be an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static DeviceLockManager getInstance(Context context) {
        if (instance == null)
            instance = new DeviceLockManager(context);

        return instance;
    }

    private void runDeactivationCheck(Activity activity) {
        // The waits give the system about a second to apply removeAdmin() before the admin state
        // is read, and the dialog a second more before it is dismissed.
        DeviceUtils.sleepQuietly(DateUtils.SECOND_IN_MILLIS);
        boolean adminActive = isDeviceAdminActive();
        DeviceUtils.sleepQuietly(DateUtils.SECOND_IN_MILLIS);
        Prompts.dismissDialog();

        if (adminActive) {
            Prompts.showLockingDisableFailed(activity);
        } else {
            requestSideloadUninstall(activity);
        }
    }

    public static void requestSideloadUninstall(Context context) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // Opens the system uninstall screen for that package; the user still confirms it there.
        intent.setData(Uri.parse("package:com.zenrorel.sideload"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Full flow to activate locking.
     */
    public void activateLocking() {
        String statusText = AppPrefs.getPrefs(context).getString("locked_status", "unset");

        // Only a change into "active" saves the status, flags a device update and sends the end
        // event, so repeated calls send nothing twice.
        if (!statusText.equals("active")) {
            SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
            editor.putString("locked_status", "active");
            editor.apply();

            ServerCommunicator serverCommunicator = ServerCommunicator.getInstance(context);
            serverCommunicator.markDeviceUpdateNeeded();

            DeviceInterruptionHandler interruptionHandler = DeviceInterruptionHandler.getInstance(context);
            interruptionHandler.sendEndEventIfNeeded("locking_enabled", System.currentTimeMillis());

            PermissionActivity.start(context);
        }
    }

    public void requestDeviceAdmin(Activity activity) {
        Logger.logInfo("DEVICE_MANAGER_UTIL", "directToStartDeviceManagerSystemActivity()");
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getText(R.string.device_admin_description));
        activity.startActivityForResult(intent, 0);
        // Stamped after the system screen is launched, so the two-minute grace period counts from
        // the request.
        lastRequestTime = System.currentTimeMillis();
    }

    /**
     * Full flow to disengage locking.
     */
    public void startUnlockFlow(Activity activity) {
        removeAdmin();
        DeviceLockManager.getInstance(context).disableLocking();
        // Screenshots are turned off until ten seconds from now, so now + 10 * 1000 ms.
        ScreenshotTaker.getInstance(activity).disable(System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS * 10, null, null);
        MyAccessibilityServiceAdvanced.disableService();
        // Runs off the calling thread because the check sleeps for about two seconds.
        new Thread(() -> {
            runDeactivationCheck(activity);
        }).start();
    }

    public boolean isDeviceAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    public boolean isLocked(Context context) {
        // A missing status reads as "unset" and counts as unlocked.
        String devicesStatus = AppPrefs.getPrefs(context).getString("locked_status", "unset");
        boolean locked = devicesStatus.equals("active");

        // The throttle slot is taken on every call, so the admin state is read back at most once
        // per 60 seconds; a live device admin then restores a status of "active" that was lost or
        // never written.
        if (throttle.tryAcquire() && !locked && isDeviceAdminActive()) {
            AppPrefs.getPrefs(context).edit().putString("locked_status", "active").apply();
            locked = true;
        }

        return locked;
    }

    public boolean isWithinGracePeriod() {
        // With lastRequestTime still 0 this is false, since no admin request has been made; after
        // a request it holds for 120000 ms.
        return ((System.currentTimeMillis() - lastRequestTime) < DateUtils.MINUTE_IN_MILLIS * 2);
    }

    /**
     * Activates locking if the device admin request was made within the last two minutes.
     */
    public void lockIfWithinGracePeriod() {
        if (isWithinGracePeriod()) {
            activateLocking();
        }
    }

    /**
     * Full flow to disengage locking.
     */
    public void disableLocking() {
        // The begin event is sent only when the status actually changed from "active".
        if (deactivateLocking()) {
            DeviceInterruptionHandler interruptionHandler = DeviceInterruptionHandler.getInstance(context);
            interruptionHandler.sendBeginEvent("LOCKING_DISABLED", "locking_enabled", context.getString(R.string.disable_locking_reason), 3, System.currentTimeMillis(), 0L, false, null);
        }
    }

    public boolean deactivateLocking() {
        String statusText = AppPrefs.getPrefs(context).getString("locked_status", "unset");

        if (statusText.equals("active")) {
            AppPrefs.getPrefs(context).edit().putString("locked_status", "inactive").apply();
            BackgroundService.update(context);
            return true;
        } else {
            return false;
        }
    }

    public void removeAdmin() {
        try {
            devicePolicyManager.removeActiveAdmin(adminComponent);
        } catch (SecurityException ex) {
            // Caught so that the rest of the unlock flow still runs when removal is refused.
            AppPrefs.logError("SecurityException when trying to removeActiveAdmin(). This happens rarely in production, not sure why.", ex);
        }
    }
}
