/*
 * Shared animation timing curves held as static singletons, plus linear interpolation helpers for
 * floats and ints.
 */
package ui.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public abstract class Interpolators {
    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN = new FastOutSlowInInterpolator();
    public static final TimeInterpolator FAST_OUT_LINEAR_IN = new FastOutLinearInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    public static float lerp(float f, float f2, float f3) {
        return f + ((f2 - f) * f3);
    }

    /**
     * Clamps outside [f3, f4]: at or below f3 gives f, at or above f4 gives f2, otherwise maps
     * f5's position onto [f, f2]. For example, (0, 100, 10, 20, 15) gives 50. When f3 equals f4,
     * one of the first two branches always fires, so the division never sees zero.
     */
    public static float lerpWithinRange(float f, float f2, float f3, float f4, float f5) {
        if (f5 <= f3) {
            return f;
        }
        return f5 >= f4 ? f2 : lerp(f, f2, (f5 - f3) / (f4 - f3));
    }

    public static int lerpInt(int i, int i2, float f) {
        // The scaled difference is rounded, so lerpInt(0, 10, 0.25f) gives round(2.5) = 3.
        return i + Math.round(((float) (i2 - i)) * f);
    }
}
