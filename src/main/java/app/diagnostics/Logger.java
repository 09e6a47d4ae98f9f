package app.diagnostics;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Process-wide logger; it always writes to logcat and also keeps INFO-and-above entries in memory
 * while enabled.
 */
public class Logger {

    private boolean enabled = false;
    private static Logger instance;

    private ArrayList entries = new ArrayList<LogEntry>();

    private Logger() {}

    public static void logAssert(String tag, String message, Throwable error) {
        Logger.getInstance().logEntry(Log.ASSERT, tag, message, error);

        if (DiagnosticsConfig.isDebugMode()) {
            // In debug mode an assertion logs and then stops execution.
            throw new Error("ASSERTION ERROR! " + message, error);
        }
    }

    private void logEntry(int level, String tag, String message, Throwable error) {
        writeLog(level, tag, message, error, System.currentTimeMillis(), true);
    }

    /**
     * Only the message is truncated, to 1500 chars; the appended stack trace is kept whole.
     */
    private void writeLog(int level, String tag, String message, Throwable error, long timestamp, boolean maybeTruncate) {
        if (message == null) {
            message = "";
        }
        if (maybeTruncate && message.length() > 1500) {
            message = message.substring(0, 1500) + "...(cut off)";
        }
        if (error != null) {
            message += " " + stackTraceToString(error);
        }

        try {
            // Log.println can throw where the Android log is unavailable, so failures are ignored.
            Log.println(level, tag, message);
        } catch(RuntimeException exception) {
            // do nothing
        }

        if (enabled && level >= Log.INFO) {
            LogEntry entry = new LogEntry();

            entry.timestamp = timestamp;
            entry.level = level;
            entry.tag = tag;
            entry.message = message;

            synchronized (this) {
                // Once past 300 entries, the 10 oldest are dropped, so the buffer holds about 301
                // entries.
                if (entries.size() > 300) {
                    entries.subList(0, 10).clear();
                }

                entries.add(entry);
            }
        }
    }

    public static void logDebug(String tag, String message) {
        Logger.getInstance().logEntry(Log.DEBUG, tag, message, null);
    }

    public static void logError(String tag, String message) {
        Logger.getInstance().logEntry(Log.ERROR, tag, message, null);
    }

    public static void logErrorWithCause(String tag, String message, Throwable error) {
        Logger.getInstance().logEntry(Log.ERROR, tag, message, error);
    }

    public static void logPlain(String tag, String message) {
        // Logs at ERROR level without truncating, for long messages.
        Logger.getInstance().writeLog(Log.ERROR, tag, message, null, System.currentTimeMillis(), false);
    }

    public static String stackTraceToString(Throwable error) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static Logger getInstance() {
        // Lazy creation without locking; concurrent first calls can create two instances.
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public static void logInfo(String tag, String message) {
        Logger.getInstance().logEntry(Log.INFO, tag, message, null);
    }

    public static void logWarn(String tag, String message) {
        Logger.getInstance().logEntry(Log.WARN, tag, message, null);
    }

    public static void logWarnWithCause(String tag, String message, Throwable error) {
        Logger.getInstance().logEntry(Log.WARN, tag, message, error);
    }

    /**
     * Removes entries at or before the timestamp; zero or negative does nothing. Goes from the end
     * so removals keep indices valid.
     */
    public void trimBefore(long timestamp) {
        if (timestamp > 0) {
            synchronized (this) {
                for (int i = entries.size() - 1; i >= 0; i--) {
                    LogEntry entry = (LogEntry) entries.get(i);
                    if (entry.timestamp <= timestamp) {
                        entries.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Returns the live list; read it while synchronized on the logger, since writers lock on it.
     */
    public ArrayList getEntries() {
        return entries;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public class LogEntry {
        public long timestamp;
        public int level;
        public String tag;
        public String message;

        /**
         * Throws for levels outside the six Android log levels.
         */
        private String levelName() {
            switch (level) {
                case Log.DEBUG: return "debug";
                case Log.ERROR: return "error";
                case Log.INFO: return "info";
                case Log.VERBOSE: return "verbose";
                case Log.WARN: return "warn";
                case Log.ASSERT: return "assert";
                default: throw new Error("Invalid log level");
            }
        }

        public JSONArray toJson() {
            JSONArray array = new JSONArray();
            array.put(timestamp);
            array.put(levelName());
            array.put(tag);
            array.put(message);
            return array;
        }

        @Override
        public String toString() {
            return timestamp + " " + levelName() + " " + tag + " " + message;
        }
    }
}
