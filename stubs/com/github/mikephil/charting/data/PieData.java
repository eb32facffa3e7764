/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData (the library is not served
 * here): the one slice set of a pie chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.Collections;

public class PieData extends ChartData<IPieDataSet> {

    public PieData(IPieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    public IPieDataSet getDataSet() {
        return dataSets.get(0);
    }

    /**
     * Slices have no x position: a pie highlight's x is the slice's index.
     */
    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        int index = (int) highlight.getX();
        return index < getDataSet().getEntryCount() ? getDataSet().getEntryForIndex(index) : null;
    }

    /**
     * The sum of all slice values, what the percentages are taken of.
     */
    public float getYValueSum() {
        float sum = 0f;
        for (int i = 0; i < getDataSet().getEntryCount(); i++) {
            sum += getDataSet().getEntryForIndex(i).getY();
        }
        return sum;
    }
}
