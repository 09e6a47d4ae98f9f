package app.diagnostics;

import android.content.Context;
import android.widget.Toast;

/**
 * Helpers for showing short toasts and logging errors for developers.
 */
public abstract class UserMessages {

    public static void showToast(Context context, String message) {
        showToastAndLog(context, message, true);
    }

    public static void showToastAndLog(Context context, String message, boolean alsoLog) {
        // Toast calls need a thread with a Looper, usually the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        if (alsoLog) {
            Logger.logDebug("DevDebug", message);
        }
    }

    public static void reportError(String userMessage, Throwable error) {
        reportErrorAndMaybeThrow(userMessage, error, false);
    }

    public static void reportErrorAndMaybeThrow(String userMessage, Throwable error, boolean actuallyThrow) {
        // Errors are logged only in debug mode, but actuallyThrow throws in every build.
        if (DiagnosticsConfig.isDebugMode()) {
            Logger.logErrorWithCause("Dev Error", userMessage, error);
        }
        if (actuallyThrow)
            throw new Error(userMessage);
    }
}
