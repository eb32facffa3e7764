/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.YAxis (the library is not
 * served here): a value axis on the left or right of a bar chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    /** The side of the chart the axis stands on. */
    public enum AxisDependency { LEFT, RIGHT }

    public final AxisDependency axisDependency;
    public YAxisLabelPosition labelPosition = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis(AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
        this.xOffset = 0f;
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public YAxisLabelPosition getLabelPosition() {
        return labelPosition;
    }

    public void setPosition(YAxisLabelPosition position) {
        labelPosition = position;
    }
}
