package app.watchers;

import android.content.Context;
import android.os.SystemClock;

import com.zenrorel.R;

import java.util.HashMap;

/**
 * Tracks packages that keep getting blocked.
 *
 * Every time a package is blocked its counter goes up.  Once a package has been blocked more than
 * twice and its first block is more than a minute old, it is treated as a repeat offender.
 */
public abstract class RepeatBlockTracker {

    /**
     * Keyed by package name. An entry lives from a package's first block until it is seen
     * unblocked or is handled as a repeat offender.
     */
    private static final HashMap<String, Counter> counters = new HashMap<String, Counter>();

    private static class Counter {
        int count = 0;
        /**
         * Set when the entry is created, so the minute counts from the first block. Uptime does
         * not advance in deep sleep.
         */
        long firstSeenMillis = SystemClock.uptimeMillis();
    }

    public static void track(Context context, String packageName, boolean blocked) {
        if (blocked) {
            if (!counters.containsKey(packageName)) {
                counters.put(packageName, new Counter());
            }
            Counter counter = counters.get(packageName);
            counter.count++;

            // Blocks at 0 s, 20 s and 70 s give count 3 and a delta of 70000 > 60000, so it acts.
            // A third block at 30 s waits for a later one.
            if (counter.count > 2) {
                final long LOCKOUT_WINDOW = 60 * 1000;
                long deltaMillis = SystemClock.uptimeMillis() - counters.get(packageName).firstSeenMillis;
                if (deltaMillis > LOCKOUT_WINDOW) {
                    blockRepeatOffender(context, packageName);
                }
            }
        }
        else {
            // Any unblocked event resets the count and the start time.
            counters.remove(packageName);
        }
    }

    private static void blockRepeatOffender(Context context, String packageName) {
        if (packageName != null) {
            if (packageName.equals("com.sec.android.app.sbrowser")) {
                WatcherActions.getInstance().blockAction(context,
                        context.getString(R.string.repeat_offender_blocked_samsungbrowser_usage));
            }
            // Removed for every package, even those given no action, so counting starts over.
            counters.remove(packageName);
        }
    }
}
