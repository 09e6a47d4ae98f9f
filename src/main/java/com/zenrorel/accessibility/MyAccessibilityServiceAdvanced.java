package com.zenrorel.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import app.accessibility.EventSnapshot;
import app.watchers.AppAccessWatcher;
import app.watchers.SamsungBrowserWatcher;
import app.watchers.WatcherActions;

import java.util.ArrayList;
import java.util.List;

import scan.ScanRequestFactory;
import scan.ScanTask;

/**
 * Hands every accessibility event to the watchers, and each window change to them and to
 * WatcherActions as a service event.
 */
public class MyAccessibilityServiceAdvanced extends AccessibilityService {
    private static MyAccessibilityServiceAdvanced instance;
    private final List<ScanTask> watchers = new ArrayList<>();

    public static MyAccessibilityServiceAdvanced getInstance() {
        return instance;
    }

    /** Turns the running service off; the user has to enable it again in the settings. */
    public static void disableService() {
        if (instance != null) {
            instance.disableSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ScanRequestFactory factory = new ScanRequestFactory();
        watchers.add(new AppAccessWatcher(factory, this));
        watchers.add(new SamsungBrowserWatcher(factory, this));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        for (ScanTask watcher : watchers) {
            watcher.onAccessibilityEvent(event);
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            EventSnapshot snapshot = new EventSnapshot(event);
            for (ScanTask watcher : watchers) {
                watcher.onServiceEvent(snapshot);
            }
            WatcherActions.getInstance().onServiceEvent(this);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
