/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.DataSet (the library is not served
 * here): a labelled series of entries with its colours and value text style.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    public List<T> entries;
    public final String label;
    public List<Integer> colors = new ArrayList<>();
    public boolean drawIcons = true;
    public MPPointF iconsOffset = new MPPointF(0f, 0f);
    /** Without a formatter of its own, values show as whole numbers. */
    public ValueFormatter valueFormatter = new DefaultValueFormatter(0);
    public float valueTextSize = Utils.convertDpToPixel(17f);
    public int valueTextColor = Color.BLACK;
    public Typeface valueTypeface = null;
    public float yMin;
    public float yMax;
    public float xMin;
    public float xMax;

    public DataSet(List<T> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
        calcMinMax();
    }

    public void setEntries(List<T> entries) {
        this.entries = entries;
        calcMinMax();
    }

    public List<T> getEntries() {
        return entries;
    }

    @Override
    public void calcMinMax() {
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (T entry : entries) {
            yMin = Math.min(yMin, entry.getY());
            yMax = Math.max(yMax, entry.getY());
            xMin = Math.min(xMin, entry.getX());
            xMax = Math.max(xMax, entry.getX());
        }
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public float getYMin() {
        return yMin;
    }

    @Override
    public float getYMax() {
        return yMax;
    }

    @Override
    public float getXMin() {
        return xMin;
    }

    @Override
    public float getXMax() {
        return xMax;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public void setColors(int... colors) {
        this.colors = new ArrayList<>();
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    /**
     * The colours are used in turn: entry i gets colour i modulo their number.
     */
    @Override
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    @Override
    public boolean isDrawIconsEnabled() {
        return drawIcons;
    }

    /**
     * @param offset in dp
     */
    public void setIconsOffset(MPPointF offset) {
        // This stub converts the offset from dp to pixels when it is set. MPAndroidChart stores
        // the offset as given and its renderers convert it when they draw, so getIconsOffset
        // returns dp in the library and pixels here.
        iconsOffset = new MPPointF(Utils.convertDpToPixel(offset.x), Utils.convertDpToPixel(offset.y));
    }

    @Override
    public MPPointF getIconsOffset() {
        return iconsOffset;
    }

    @Override
    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * @param size in dp
     */
    @Override
    public void setValueTextSize(float size) {
        valueTextSize = Utils.convertDpToPixel(size);
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public void setValueTypeface(Typeface typeface) {
        valueTypeface = typeface;
    }

    @Override
    public Typeface getValueTypeface() {
        return valueTypeface;
    }
}
