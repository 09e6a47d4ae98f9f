package scan;

import android.view.accessibility.AccessibilityEvent;

import app.accessibility.EventSnapshot;

/**
 * A watcher that the accessibility service hands its events to.
 */
public abstract class ScanTask {
    protected final ScanRequestFactory factory;

    protected ScanTask(ScanRequestFactory factory) {
        this.factory = factory;
    }

    public abstract void onAccessibilityEvent(AccessibilityEvent event);

    /** A window change that the service saw. */
    public abstract void onServiceEvent(EventSnapshot snapshot);
}
