package ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {

    @Test
    public void lerpsAndClamps() {
        assertEquals(12.5f, Interpolators.lerp(10, 20, 0.25f), 0f);
        assertEquals(30f, Interpolators.lerp(10, 20, 2f), 0f);
        assertEquals(10f, Interpolators.lerpWithinRange(10, 20, 1, 1, 0), 0f);
        assertEquals(20f, Interpolators.lerpWithinRange(10, 20, 1, 3, 5), 0f);
        assertEquals(15f, Interpolators.lerpWithinRange(10, 20, 1, 3, 2), 0f);
        assertEquals(2, Interpolators.lerpInt(0, 3, 0.5f));
    }

    @Test
    public void curvesRunFromZeroToOne() {
        for (android.animation.TimeInterpolator curve : new android.animation.TimeInterpolator[] {
                Interpolators.FAST_OUT_SLOW_IN, Interpolators.FAST_OUT_LINEAR_IN, Interpolators.LINEAR_OUT_SLOW_IN}) {
            assertEquals(0f, curve.getInterpolation(0f), 0.01f);
            assertEquals(1f, curve.getInterpolation(1f), 0.01f);
        }
        assertTrue(Interpolators.FAST_OUT_SLOW_IN.getInterpolation(0.5f) > Interpolators.FAST_OUT_LINEAR_IN.getInterpolation(0.5f));
        assertEquals(0.5f, Interpolators.LINEAR_INTERPOLATOR.getInterpolation(0.5f), 0f);
    }
}
