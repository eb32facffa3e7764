/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieEntry (the library is not served
 * here): one slice, its value and its label. Slices have no x position.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class PieEntry extends Entry {

    public final String label;

    public PieEntry(float value, String label, Drawable icon) {
        super(0f, value, icon);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
