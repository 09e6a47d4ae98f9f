package app.watchers;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import app.accessibility.EventSnapshot;

import com.zenrorel.apps.monitoredapps.AppStateModel;
import com.zenrorel.apps.monitoredapps.MonitoredAppsCache;

import scan.ScanRequestFactory;
import scan.ScanTask;

/**
 * This class prevents the user from using any apps added to the "blocked" list.
 */
public class AppAccessWatcher extends ScanTask
{
    private Context appContext;

    /**
     * Constructor.
     *
     * @param factory                Passed on to the ScanTask.
     *
     * @param context                Any context; the application context is kept.
     */
    public AppAccessWatcher(ScanRequestFactory factory, Context context) {
        super(factory);
        // Only the application context is kept, so the watcher never holds an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Blocks the package of the event if it is on the "blocked" list.
     *
     * @param event          This contains the package name.
     *
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String packageName = event.getPackageName().toString();
        try {
            // Throws AppDetailsNotReadyException while the package's details are unavailable. Such
            // events are dropped, not retried.
            AppStateModel appDetails = AppStateModel.forPackage(appContext, packageName);
            boolean isBlocked = appDetails.isBlocked();
            RepeatBlockTracker.track(appContext, packageName, isBlocked);

            if (isBlocked) {
                // blockApp drops calls within 3 s of the last accepted one, so a burst of events
                // for a blocked app opens one block screen.
                WatcherActions.getInstance().blockApp(appContext, packageName);
            }
        }
        catch (MonitoredAppsCache.AppDetailsNotReadyException e) {
            // packages without details are ignored
        }
    }

    @Override
    public void onServiceEvent(EventSnapshot snapshot) {
    }
}
