/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.XAxis (the library is not
 * served here): the horizontal axis of a bar chart.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
