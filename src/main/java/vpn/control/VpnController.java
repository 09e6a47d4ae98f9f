/*
 * Static helpers that switch VPN-based filtering on and off, keeping state in shared preferences.
 * "vpn_permission_granted" marks filtering as active, and "disable_filtering_until" holds the time
 * a timed disable ends. Activation goes through startVpnThread to a background thread running
 * activateVpnInternal, which sends "activate_vpn" to VpnDnsService. Deactivation clears the flag,
 * sends "deactivate_vpn" and then stops that service. A timed disable stores its deadline and
 * starts a sleeping thread that later calls reenableFilteringIfDue.
 */
package vpn.control;

import common.AppPrefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import app.diagnostics.DebugIntent;
import app.diagnostics.DeviceUtils;
import app.diagnostics.Logger;
import app.monitor.DeviceInterruptionHandler;
import app.monitor.MonitorStatus;

import com.zenrorel.R;
import com.zenrorel.apps.monitoredapps.AppStateModel;
import com.zenrorel.apps.monitoredapps.MonitoredAppsCache;
import com.zenrorel.main.BaseUpdateActivity;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.service.BackgroundService;
import com.zenrorel.service.ServerCommunicator;
import com.zenrorel.vpn.VpnDnsService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VpnController {

    // Serializes VPN restarts triggered by activateVpnAsync().
    private static final Object LOCK = new Object();

    public VpnController()
    {
    }
    /**
     * Marks filtering active before asking the server to update and starting the VPN. Both
     * callbacks given to updateDeviceNow send the same two update broadcasts.
     */
    public static void refreshVpn(final Context context) {
        saveFilteringActive(context);
        ServerCommunicator.getInstance(context).updateDeviceNow(() -> notifyFilteringOn(context), () -> broadcastFilteringOn(context));
        startVpnThread(context);
    }
    /**
     * Class-level synchronized, which is a different monitor from LOCK. It acts only when the
     * stored flag says filtering is on but the service is not running. VpnService.prepare returns
     * null once the user's VPN consent is in place; a non-null intent means consent is missing, so
     * the flag is cleared and the user is told.
     */
    public static synchronized void activateFromBackground(final Context context) {
        if (isVpnPermissionGranted(context) && !isVpnRunning()) {
            Log.d("VPN_INTERFACE", "activateVPNFromBackgroundIfNeeded() preparing...");
            Intent intent = null;
            try {
                intent = VpnService.prepare(context);
            } catch (NullPointerException e) {
                AppPrefs.logError("NullPointerException when calling VpnService.prepare()", e);
                ZenroRelActivity.openWithErrorMessage(context, context.getString(R.string.vpn_could_not_be_enabled));
                return;
            }
            if (intent == null) {
                Log.d("VPN_INTERFACE", "VPN was prepared");
                startVpnThread(context);
            } else {
                Log.e("VPN_INTERFACE", "The VPN could not be prepared! Maybe the user revoked permission?!");
                deactivateVpn(context);
                ZenroRelActivity.notifyFilteringPermissionLost(context);
            }
        }
    }
    /**
     * Makes sure the background service runs first, then does the activation off the calling
     * thread.
     */
    private static void startVpnThread(Context context) {
        BackgroundService.startServiceIfNotRunning(context, false);
        DeviceUtils.assertTrue(context!=null);
        final Context appContext = context;
        Thread thread = new Thread(() -> activateVpnInternal(appContext), "activateVpnThread");
        thread.start();
    }
    public static void reenableFilteringIfDue(final Context context) {
        final long stopFilteringUntil = AppPrefs.getPrefs(context).getLong("disable_filtering_until", 0);
        // A stored 0 (the default) means no timed disable is pending. Filtering returns only when
        // a deadline exists, has passed and monitoring is active.
        if (stopFilteringUntil > 0 && stopFilteringUntil <= System.currentTimeMillis() && MonitorStatus.isActive(context)) {
            Logger.logInfo("VPN_INTERFACE", "checkTurnFilteringBackOn(), turning them on!");
            saveFilteringActive(context);
            startVpnThread(context);
            ServerCommunicator.getInstance(context).refreshDevice();
        }
    }
    /**
     * Clearing the flag makes activateFromBackground, disableFiltering and activateVpnLocked do
     * nothing until saveFilteringActive sets it again. Any pending re-enable deadline is dropped
     * too.
     */
    private static void deactivateVpn(Context context) {
        final SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs(context).edit();
        prefsEditor.putBoolean("vpn_permission_granted", false);
        prefsEditor.remove("disable_filtering_until");
        prefsEditor.apply();
        ServerCommunicator.getInstance(context).refreshDevice();
        Intent intent = new DebugIntent(context, VpnDnsService.class);
        // The "deactivate_vpn" action is delivered before stopService. If startService throws
        // IllegalStateException, it is logged and the stop is still attempted.
        try {
            context.startService(intent.setAction("deactivate_vpn"));
        } catch (IllegalStateException e) {
            AppPrefs.logError("Error in deactivateVPN", e);
        }
        context.stopService(intent);
    }
    public static void disableFiltering(final Context context, final long stopFilteringUntil, final String userToldReadableInterval, final String disableReason) {
        if (!isVpnPermissionGranted(context)) {
            return;
        }
        // Expects 0 for an indefinite disable, or a deadline still in the future.
        DeviceUtils.assertTrue(stopFilteringUntil == 0 || stopFilteringUntil > System.currentTimeMillis());
        Logger.logInfo("VPN_INTERFACE", "disable(). Duration: " + userToldReadableInterval + " disableReason: " + disableReason);
        deactivateVpn(context);
        // This write must come after deactivateVpn, which removes the same key; writing it earlier
        // would erase the deadline.
        if (stopFilteringUntil > 0) {
            AppPrefs.getPrefs(context).edit().putLong("disable_filtering_until", stopFilteringUntil).apply();
            new Thread(() -> waitAndReenableFiltering(stopFilteringUntil, context)).start();
        }
        // A null reason opens no interruption event.
        if (disableReason != null) {
            final String eventMessage = context.getString(R.string.filtering_disabled_message, userToldReadableInterval, disableReason);
            // This begin event is closed by the FILTERING_ENABLED end event sent from
            // saveFilteringActive().
            DeviceInterruptionHandler.getInstance(context).sendBeginEvent("FILTERING_DISABLED", "FILTERING_ENABLED", eventMessage, 2, System.currentTimeMillis(), 0, false, null);
        }
        ServerCommunicator.getInstance(context).refreshDevice();
    }
    // Installed packages without a launcher activity, plus the unfiltered and the cached monitored apps.
    public static Set getUnfilterableApps(final Context context) {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        final Set unfilterableAppsPackageSet = new HashSet();
        final List<PackageInfo> installedPackages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
        for (int i = 0; i < installedPackages.size(); i++) {
            final String packageName = installedPackages.get(i).packageName;
            unfilterableAppsPackageSet.add(packageName);
        }
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        final List<ResolveInfo> launcherAppsList = packageManager.queryIntentActivities(mainIntent, 0);
        // Removing every package that owns a launcher activity leaves only installed packages
        // without one.
        for (int j = 0; j < launcherAppsList.size(); j++) {
            final ResolveInfo resolveInfo = launcherAppsList.get(j);
            if (resolveInfo.activityInfo != null) {
                unfilterableAppsPackageSet.remove(resolveInfo.activityInfo.packageName);
            }
        }
        unfilterableAppsPackageSet.addAll(AppStateModel.getUnfilteredPackages(context));
        // If app details are not cached yet, only a warning is logged and the set is returned
        // without the monitored apps.
        try {
            final Set filterableAppsPackageSet = MonitoredAppsCache.getInstance(context).getPackageNames();
            unfilterableAppsPackageSet.addAll(filterableAppsPackageSet);
        } catch (MonitoredAppsCache.AppDetailsNotReadyException e) {
            AppPrefs.logWarning("This should not happen because these apps should already be cached!");
        }
        return unfilterableAppsPackageSet;
    }
    public static boolean isVpnPermissionGranted(Context context) {
        return AppPrefs.getPrefs(context).getBoolean("vpn_permission_granted", false);
    }
    public static boolean isVpnSupported() {
        // True on Lollipop and later.
        return DeviceUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }
    public static boolean isVpnRunning() {
        return VpnDnsService.isRunning();
    }
    private static void notifyFilteringOn(Context context) {
        BaseUpdateActivity.sendUpdateBroadcast(context, "reload_webview");
        BaseUpdateActivity.sendUpdateBroadcast(context, "vpn_activated");
    }
    private static void broadcastFilteringOn(Context context) {
        BaseUpdateActivity.sendUpdateBroadcast(context, "reload_webview");
        BaseUpdateActivity.sendUpdateBroadcast(context, "vpn_activated");
    }
    private static void activateVpnInternal(Context context) {
        Log.d("VPN_INTERFACE", "activateVPNInternal()");
        // The returned names are discarded. The call only confirms that app details are ready; if
        // not, an error is shown and the service is never started.
        try
        {
            MonitoredAppsCache.getInstance(context).getPackageNames();
        }
        catch (MonitoredAppsCache.AppDetailsNotReadyException e)
        {
            ZenroRelActivity.openWithErrorMessage(context, context.getString(R.string.vpn_could_not_be_enabled_app_list));
            return;
        }
        Log.d("VPN_INTERFACE", "activateVPNInternal(), got list of unfilterable apps, now starting the vpn");
        // Any exception from starting the service is logged and shown to the user with its text
        // appended.
        try {
            context.startService(new DebugIntent(context, VpnDnsService.class).setAction("activate_vpn"));
        } catch(Exception e) {
            AppPrefs.logError("Error starting VPN", e);
            ZenroRelActivity.openWithErrorMessage(context, context.getString(R.string.vpn_could_not_be_enabled_exception) + e.toString());

        }
    }
    private static void waitAndReenableFiltering(final long stopFilteringUntilTimestamp, final Context context) {
        // Sleeps until 500 ms past the deadline, so the `<= now` check in reenableFilteringIfDue
        // passes. A deadline 10,000 ms ahead gives a 10,500 ms sleep.
        DeviceUtils.sleepQuietly(500 + stopFilteringUntilTimestamp - System.currentTimeMillis());
        Logger.logInfo("VPN_INTERFACE", "Timer expired in extra thread. Checking if we should turn on filtering again");
        reenableFilteringIfDue(context);
    }
    /**
     * Restart sequence. deactivateVpn clears the flag, there is a 2-second pause, and then
     * refreshVpn sets the flag again and starts the VPN. LOCK stops concurrent activateVpnAsync
     * calls from interleaving. A caller waiting on LOCK sees the flag back on afterwards and
     * performs its own full restart.
     */
    private static void activateVpnLocked(final Context context) {
        synchronized (LOCK) {
            if (!isVpnPermissionGranted(context)) {
                return;
            }
            deactivateVpn(context);
            DeviceUtils.sleepQuietly(2000L);
            refreshVpn(context);
        }
    }
    public static void activateVpnAsync(final Context context) {
        DeviceUtils.assertTrue(context != null);
        new Thread(() -> activateVpnLocked(context)).start();
    }
    /**
     * Setting the flag and removing the deadline here undoes what deactivateVpn and
     * disableFiltering stored. The end event is sent only when one is needed.
     */
    private static void saveFilteringActive(Context context) {
        Logger.logInfo("VPN_INTERFACE", "saveFilteringActive()");
        final SharedPreferences.Editor prefsEditor = AppPrefs.getPrefs(context).edit();
        prefsEditor.putBoolean("vpn_permission_granted", true);
        prefsEditor.remove("disable_filtering_until");
        prefsEditor.apply();
        DeviceInterruptionHandler.getInstance(context).sendEndEventIfNeeded("FILTERING_ENABLED", System.currentTimeMillis());
    }
    public static void showMainActivity(Context context)
    {
        ZenroRelActivity.notifyVpnActivated(context);
    }
}
