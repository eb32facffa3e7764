/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.PieHighlighter (the library is
 * not served here): the slice under a touch on a pie chart.
 */
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;

public class PieHighlighter extends PieRadarHighlighter<PieChart> {

    public PieHighlighter(PieChart chart) {
        super(chart);
    }

    @Override
    public Highlight getHighlightForIndex(int index, float x, float y) {
        Entry entry = chart.getData().getDataSet().getEntryForIndex(index);
        return new Highlight(index, entry.getY(), 0);
    }
}
