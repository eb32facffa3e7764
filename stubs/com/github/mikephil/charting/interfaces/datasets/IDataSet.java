/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.IDataSet (the library
 * is not served here): what the charts read from a data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

public interface IDataSet<T extends Entry> {

    void calcMinMax();

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    float getXMin();

    float getXMax();

    int getColor(int index);

    boolean isDrawIconsEnabled();

    MPPointF getIconsOffset();

    void setValueFormatter(ValueFormatter formatter);

    ValueFormatter getValueFormatter();

    void setValueTextSize(float size);

    float getValueTextSize();

    void setValueTextColor(int color);

    int getValueTextColor();

    void setValueTypeface(Typeface typeface);

    Typeface getValueTypeface();
}
