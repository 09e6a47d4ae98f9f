package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.os.Looper;

import com.zenrorel.accessibility.MyAccessibilityServiceAdvanced;

public abstract class AccessibilityHelper {

    /** Goes back through the accessibility service, then runs afterwards 300 ms later. */
    public static void goBack(Runnable afterwards) {
        MyAccessibilityServiceAdvanced.getInstance().performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
        new Handler(Looper.getMainLooper()).postDelayed(afterwards, 300);
    }
}
