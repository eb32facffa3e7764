/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarData (the library is not served
 * here): the bar series of a bar chart and the width of a bar on the x axis.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData extends ChartData<IBarDataSet> {

    /** In x axis units: 1 would make neighbouring bars touch. */
    public float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }
}
