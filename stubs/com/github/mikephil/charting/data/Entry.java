/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.Entry (the library is not served
 * here): one value of a chart at a position on the x axis, with an optional icon.
 */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {

    public float x;
    public float y;
    public Drawable icon;

    public Entry(float x, float y, Drawable icon) {
        this.x = x;
        this.y = y;
        this.icon = icon;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Drawable getIcon() {
        return icon;
    }
}
