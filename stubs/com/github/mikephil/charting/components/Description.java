/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (the library is
 * not served here): a line of text in the chart's lower right corner.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
