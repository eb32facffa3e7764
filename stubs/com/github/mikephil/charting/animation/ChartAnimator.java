/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.ChartAnimator (the library is
 * not served here). The charts scale what they draw by phase X and phase Y, which run from 0 to 1
 * while an animation plays and stay at 1 otherwise.
 */
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

public class ChartAnimator {

    public float phaseX = 1f;
    public float phaseY = 1f;
    public final ValueAnimator.AnimatorUpdateListener listener;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    public float getPhaseX() {
        return phaseX;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }

    public float getPhaseY() {
        return phaseY;
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
    }

    public void animateX(int durationMillis, Easing.EasingFunction easing) {
        start(true, durationMillis, easing);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        start(false, durationMillis, easing);
    }

    /**
     * Here both animators call the listener on every frame, so animateXY calls it twice per frame;
     * MPAndroidChart attaches it to only one of them, the one with the longer duration.
     */
    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingFunction easing) {
        start(true, durationMillisX, easing);
        start(false, durationMillisY, easing);
    }

    private void start(final boolean xPhase, int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(animation -> {
            if (xPhase) {
                setPhaseX((Float) animation.getAnimatedValue());
            } else {
                setPhaseY((Float) animation.getAnimatedValue());
            }
            listener.onAnimationUpdate(animation);
        });
        animator.start();
    }
}
