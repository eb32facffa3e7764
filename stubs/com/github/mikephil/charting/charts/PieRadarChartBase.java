/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieRadarChartBase (the library is
 * not served here): a round chart that can be turned with a finger, with the geometry that maps a
 * touch to an angle around the centre.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public abstract class PieRadarChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    /** Degrees clockwise from three o'clock where the first slice starts. */
    public float rotationAngle = 270f;
    public boolean rotationEnabled = true;
    public float dragStartAngle;
    public float rotationAtDragStart;

    public PieRadarChartBase(Context context) {
        super(context);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationAngle(float angle) {
        rotationAngle = normalizeAngle(angle);
        invalidate();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    /**
     * The radius of the round chart in pixels.
     */
    public abstract float getRadius();

    /**
     * The index of the entry drawn at this angle (degrees, as getAngleForPoint gives it), or -1.
     */
    public abstract int getIndexForAngle(float angle);

    public MPPointF getCenterOffsets() {
        return MPPointF.getInstance(contentRect.centerX(), contentRect.centerY());
    }

    public float distanceToCenter(float x, float y) {
        MPPointF center = getCenterOffsets();
        return (float) Math.hypot(x - center.x, y - center.y);
    }

    /**
     * Degrees clockwise from three o'clock of the point x, y around the centre, from 0 to 360.
     */
    public float getAngleForPoint(float x, float y) {
        MPPointF center = getCenterOffsets();
        return normalizeAngle((float) Math.toDegrees(Math.atan2(y - center.y, x - center.x)));
    }

    public static float normalizeAngle(float angle) {
        float normalized = angle % 360f;
        return normalized < 0 ? normalized + 360f : normalized;
    }

    @Override
    public void onDragStart(float x, float y) {
        dragStartAngle = getAngleForPoint(x, y);
        rotationAtDragStart = rotationAngle;
    }

    @Override
    public void onDrag(float x, float y) {
        if (rotationEnabled) {
            setRotationAngle(rotationAtDragStart + getAngleForPoint(x, y) - dragStartAngle);
        }
    }
}
