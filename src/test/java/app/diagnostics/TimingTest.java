package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TimingTest {

    @Test
    public void throttleRunsAtMostOncePerInterval() {
        Throttle throttle = new Throttle(1000L);
        assertTrue(throttle.tryAcquire());
        assertFalse(throttle.tryAcquire());
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertFalse(throttle.tryAcquire());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(throttle.tryAcquire());

        throttle.expire();
        assertTrue(throttle.tryAcquire());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        throttle.touch();
        assertFalse(throttle.tryAcquire());
    }

    @Test
    public void timelineMarksOnlyInDebugMode() {
        Timeline timeline = new Timeline();
        timeline.mark("skipped");
        DiagnosticsConfig.setDebugMode(true);
        try {
            long start = (Long) timeline.timestamps.get(0);
            timeline.markAt("first", start + 1_234_567L);
            timeline.markAt("second", start + 3_000_000L);
        } finally {
            DiagnosticsConfig.setDebugMode(false);
        }
        assertEquals("0.0Start\n1.2first\n3.0(step 1.7)second\n", timeline.toString());
    }

    @Test
    public void duplicateFilterSpotsRepeatsAndForgetsTheOldest() {
        DuplicateFilter filter = new DuplicateFilter();
        assertFalse(filter.isRepeat("hello"));
        assertTrue(filter.isRepeat("hello"));
        assertFalse(filter.isRepeat("world"));
        for (int i = 0; i < 400; i++) {
            filter.isRepeat("text " + i);
        }
        assertFalse(filter.isRepeat("world"));
    }
}
