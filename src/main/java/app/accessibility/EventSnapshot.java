package app.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * The type and package of an accessibility event, kept after the event is recycled.
 */
public class EventSnapshot {
    public final int eventType;
    public final CharSequence packageName;

    public EventSnapshot(AccessibilityEvent event) {
        eventType = event.getEventType();
        packageName = event.getPackageName();
    }
}
