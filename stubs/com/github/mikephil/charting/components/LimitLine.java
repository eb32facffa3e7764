/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.LimitLine (the library is not
 * served here): a marked value on an axis. The app adds none; AxisBase keeps the list.
 */
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {

    public final float limit;
    public final String label;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }
}
