package app.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public abstract class ExitInfoLogger {

    /**
     * Lists up to maxCount recent process exit records, one per line; before API 30 (R) it returns
     * a note with the SDK level instead.
     */
    public static String getExitHistory(Context context, int maxCount) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.R) {
            // A null package name means this app's own package, and pid 0 means all processes.
            List<ApplicationExitInfo> history = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(null, 0, maxCount);

            StringBuilder builder = new StringBuilder();
            builder.append("ApplicationExitInfo History:\n");
            for (ApplicationExitInfo info : history) {
                builder.append(" ").append(info.toString()).append("\n");
            }

            return builder.toString();
        } else {
            return "ApplicationExitInfo unavailable because SDK was not at least 30. It was: " + sdkInt;
        }
    }
}
