/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.utils.MPPointF (the library is not
 * served here): a point in pixels.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointF getInstance(float x, float y) {
        return new MPPointF(x, y);
    }

    /**
     * The library pools its points; this stand-in does not, so a finished point is simply left to
     * the garbage collector.
     */
    public static void recycleInstance(MPPointF point) {
    }

    @Override
    public String toString() {
        return "MPPointF(" + x + ", " + y + ")";
    }
}
