package app.diagnostics;

import java.util.ArrayList;

/**
 * Records labelled nanoTime marks, taken only in debug mode, and prints them relative to creation.
 */
public class Timeline {

    ArrayList timestamps = new ArrayList<Long>(16);
    ArrayList labels = new ArrayList<String>(16);
    private Long startTime = nowNanos();

    public Timeline() {
        timestamps.add(startTime);
        labels.add("Start");
    }

    public static long nowNanos() {
        return System.nanoTime();
    }

    public void mark(String label) {
        if (DiagnosticsConfig.isDebugMode()) {
            long time = nowNanos();
            timestamps.add(time);
            labels.add(label);
        }
    }

    public void markAt(String label, long nanos) {
        if (DiagnosticsConfig.isDebugMode()) {
            timestamps.add(nanos);
            labels.add(label);
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < timestamps.size(); i++) {
            Long elapsed = (Long) timestamps.get(i) - startTime;
            // Nanos to milliseconds with one decimal, cut rather than rounded: 1,234,567 ns gives
            // 12 / 10.0 = 1.2 ms.
            double displayMs = elapsed / 100000 / 10.0;
            String label = (String) labels.get(i);

            String timeDiff = "";
            // Step times start at the second mark after Start; the first mark's step equals its
            // elapsed time.
            if (i > 1) {
                Long timeDiffNanos = (Long) timestamps.get(i) - (Long) timestamps.get(i - 1);
                timeDiff = "(step " + (double) (timeDiffNanos / 100000) / 10.0 + ")";
            }

            // No separator is added, so the label runs directly after the number.
            stringBuilder.append(Double.toString(displayMs) + timeDiff + label + "\n");
        }
        return stringBuilder.toString();
    }
}
