/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarEntry (the library is not served
 * here): one bar, its x position and its height.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class BarEntry extends Entry {

    public BarEntry(float x, float y, Drawable icon) {
        super(x, y, icon);
    }
}
