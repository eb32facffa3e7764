/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing (the library is not
 * served here): the easing curve the app animates with.
 */
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public interface EasingFunction extends TimeInterpolator {
        @Override
        float getInterpolation(float input);
    }

    public static final EasingFunction Linear = input -> input;

    /**
     * Speeds up over the first half and slows down over the second.
     */
    public static final EasingFunction EaseInOutQuad = input -> input < 0.5f
            ? 2f * input * input
            : 1f - 2f * (1f - input) * (1f - input);
}
