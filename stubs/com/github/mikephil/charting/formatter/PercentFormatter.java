/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.PercentFormatter (the library is
 * not served here): one decimal and a percent sign. Given the pie chart, slice values get the sign
 * only while the chart shows percentages, and show as plain numbers otherwise.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {

    public final DecimalFormat format = new DecimalFormat("###,###,##0.0");
    public final PieChart pieChart;

    public PercentFormatter(PieChart pieChart) {
        this.pieChart = pieChart;
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }

    @Override
    public String getPieLabel(float value, PieEntry pieEntry) {
        if (pieChart != null && !pieChart.isUsePercentValuesEnabled()) {
            return format.format(value);
        }
        return getFormattedValue(value);
    }
}
