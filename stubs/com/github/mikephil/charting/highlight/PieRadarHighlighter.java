/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.PieRadarHighlighter (the
 * library is not served here): the slice under a touch on a round chart.
 */
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.PieRadarChartBase;

import java.util.ArrayList;
import java.util.List;

public abstract class PieRadarHighlighter<T extends PieRadarChartBase> implements IHighlighter {

    public T chart;
    public List<Highlight> selections = new ArrayList<>();

    public PieRadarHighlighter(T chart) {
        this.chart = chart;
    }

    @Override
    public Highlight getHighlight(float x, float y) {

        float touchDistanceToCenter = chart.distanceToCenter(x, y);

        // check if a slice was touched
        if (touchDistanceToCenter > chart.getRadius()) {

            // if no slice was touched, highlight nothing
            return null;

        } else {

            float angle = chart.getAngleForPoint(x, y);

            // Only pie charts divide the angle by the animator's value. Radar charts use the angle
            // as given.
            if (chart instanceof PieChart) {
                angle /= chart.getAnimator().getPhaseY();
            }

            int index = chart.getIndexForAngle(angle);

            // A negative index, or one at or beyond the data count, gives no highlight, the same
            // as a touch outside the radius.
            if (index < 0 || index >= chart.getData().getMaxEntryCountSet().getEntryCount())
                return null;
            else
                return getHighlightForIndex(index, x, y);
        }
    }

    /**
     * Returns a Highlight object corresponding to the given index and x- and y- touch positions in pixels.
     */
    public abstract Highlight getHighlightForIndex(int index, float x, float y);
}
