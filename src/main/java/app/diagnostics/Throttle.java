package app.diagnostics;

import android.os.SystemClock;

/**
 * Lets a task run at most once per interval, measured on uptime, which stops during deep sleep.
 */
public class Throttle {
    private volatile long lastRunTime;
    protected long intervalMillis;

    private int runCount = 0;

    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        this.expire();
    }

    private long now() {
        return SystemClock.uptimeMillis();
    }

    public boolean tryAcquire() {
        long time = now();

        synchronized (this) {
            // Checking and updating are done under one lock, so two threads can't both pass in the
            // same interval.
            boolean shouldRun = time - lastRunTime >= intervalMillis;
            if (shouldRun) {
                runCount++;
                lastRunTime = time;
            }
            return shouldRun;
        }
    }

    public Throttle touch() {
        this.lastRunTime = now();
        return this;
    }

    public void expire() {
        // Setting the last run one interval before zero makes the next tryAcquire succeed.
        this.lastRunTime = -intervalMillis;
    }
}
