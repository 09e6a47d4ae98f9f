package app.monitor;

import android.content.Context;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;

public abstract class MonitorStatus {

    /** Monitoring is active while the accessibility service runs. */
    public static boolean isActive(Context context) {
        return MyAccessibilityServiceAdvanced.getInstance() != null;
    }
}
