package app.diagnostics;

import java.util.concurrent.Callable;

/**
 * Process-wide diagnostics settings kept in static fields; set them before the code that reads
 * them runs.
 */
public abstract class DiagnosticsConfig {

    private static String appVersion;
    private static ErrorReporter errorReporter;
    private static boolean debugMode;
    private static Callable contextNameSupplier;
    private static int level;

    public static String getAppVersion() {
        return appVersion;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Without a reporter, errors are dropped in release builds, but debug mode throws to make the
     * missing setup visible.
     */
    public static void reportError(Throwable throwable) {
        if (errorReporter != null) {
            errorReporter.report(throwable);
        } else if (debugMode) {
            throw new Error("Trying to log a sentry error but you didn't call setSentryErrorFunc first!");
        }
    }

    /**
     * Throws NullPointerException if no supplier was set; any supplier exception is printed and
     * rethrown as an Error.
     */
    public static String getStringFromSupplier() {
        try {
            return (String) contextNameSupplier.call();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Error(ex);
        }
    }

    public static void setAppVersion(String appVersion) {
        DiagnosticsConfig.appVersion = appVersion;
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void setLevel(int level) {
        DiagnosticsConfig.level = level;
    }

    public static void setErrorReporter(ErrorReporter errorReporter) {
        DiagnosticsConfig.errorReporter = errorReporter;
    }

    public static void setContextNameSupplier(Callable contextNameSupplier) {
        DiagnosticsConfig.contextNameSupplier = contextNameSupplier;
    }

    public interface ErrorReporter {
        void report(Throwable throwable);
    }
}
