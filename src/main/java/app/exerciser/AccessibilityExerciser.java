package app.exerciser;

import android.content.Context;

/**
 * Drives the accessibility service by itself when it runs; nothing in this build starts it.
 */
public class AccessibilityExerciser {
    private static AccessibilityExerciser instance;

    public static synchronized AccessibilityExerciser getInstance(Context context) {
        if (instance == null) {
            instance = new AccessibilityExerciser();
        }
        return instance;
    }

    public boolean isRunning() {
        return false;
    }
}
