/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase (the library is
 * not served here). Holds an axis' settings and labels; the charts draw it.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base-class of all axes.
 */
public abstract class AxisBase extends ComponentBase {

    public int gridColor = Color.GRAY;
    public float gridLineWidth = 1f;
    public int axisLineColor = Color.GRAY;
    public float axisLineWidth = 1f;
    /**
     * Label values; getFormattedLabel and getLongestLabel index into this array.
     */
    public float[] entries = new float[]{};
    public float[] centeredEntries = new float[]{};

    /**
     * array of limitlines that can be set for the axis
     */
    public List<LimitLine> limitLines;

    /**
     * the number of label entries the axis should have, default 6
     */
    public int labelCount = 6;

    /**
     * the minimum interval between axis values
     */
    public float granularity = 1f;

    /**
     * if true, granularity is enabled
     */
    public boolean granularityEnabled = false;

    /**
     * if true, the set number of labels will be forced
     */
    public boolean forceLabels = false;

    public boolean enabled = true;
    public boolean drawAxisLine = true;
    public boolean drawGridLines = true;
    public boolean drawLimitLinesBehindData = false;
    public DashPathEffect gridDashPathEffect = null;
    public DashPathEffect zeroLineDashPathEffect = null;
    public boolean showOnlyMinMax = false;
    public ValueFormatter valueFormatter;

    public boolean drawLabels = true;

    public int decimals;
    public int limitLineCount;
    /**
     * space subtracted from the data minimum
     */
    public float spaceBottom = 0.f;
    /**
     * space added to the data maximum
     */
    public float spaceTop = 0.f;

    public boolean customAxisMinSet = false;
    public boolean customAxisMaxSet = false;
    public float axisMaximum = 0f;
    public float axisMinimum = 0f;

    /**
     * the total range of values this axis covers
     */
    public float axisRange = 0f;

    public AxisBase() {

        this.xOffset = Utils.convertDpToPixel(10.f);
        this.yOffset = Utils.convertDpToPixel(5.f);
        this.extraOffset = Utils.convertDpToPixel(5.f);
        // limitLines starts as an empty list.
        limitLines = new ArrayList<LimitLine>();

    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public boolean isShowOnlyMinMax() {
        return showOnlyMinMax;
    }

    public boolean isForceLabels() {
        return forceLabels;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    /**
     * Sets a custom minimum for this axis.
     *
     * @param minValue
     */
    public void setAxisMinimum(float minValue) {
        // The range uses the current axisMaximum. For example, a maximum of 10 and a minimum of -5
        // give a range of 15. calculate keeps this minimum because customAxisMinSet is now true.
        customAxisMinSet = true;
        axisMinimum = minValue;
        axisRange = Math.abs(axisMaximum - minValue);
    }

    /**
     * Sets whether this axis is enabled.
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /**
     * Sets the minimum interval between axis values and enables granularity.
     *
     * @param granularity
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        this.granularityEnabled = true;
    }

    /**
     * Sets the number of label entries for the axis max = 25, min = 2
     *
     * @param count
     */
    public void setLabelCount(int count) {

        // Clamps to 2..25, so 30 becomes 25 and 0 becomes 2. This also clears forceLabels.
        if (count > 25) {
            count = 25;
        }

        if (count < 2) {
            count = 2;
        }

        labelCount = count;
        forceLabels = false;
    }

    /**
     * Sets the number of label entries for the axis max = 25, min = 2
     *
     * @param count
     * @param force whether the set label count is forced
     */
    public void setLabelCount(int count, boolean force) {
        // Must run before forceLabels is set, because the single-argument call resets it to false.
        setLabelCount(count);
        forceLabels = force;
    }

    /**
     * Sets the space added above the data maximum.
     *
     * @param percent
     */
    public void setSpaceTop(float percent) {
        // calculate adds this value directly to the data maximum.
        spaceTop = percent;
    }

    /**
     * Sets the space subtracted below the data minimum.
     *
     * @param percent
     */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    /**
     * Set the formatter to be used for formatting the axis labels.
     * If null, a default formatter using the axis decimals is used.
     *
     * @param f
     */
    public void setValueFormatter(ValueFormatter f) {
        if (f == null) {
            // Null installs a default formatter built with the current decimals.
            valueFormatter = new DefaultAxisValueFormatter(decimals);
        } else {
            valueFormatter = f;
        }
    }

    /**
     * Calculates the axis minimum, maximum and range from the data range.
     *
     * @param dataMin
     * @param dataMax
     */
    public void calculate(float dataMin, float dataMax) {

        // Custom bounds ignore the spacing. For example, data 0..10 with spaceBottom 2 and
        // spaceTop 3 gives -2..13, a range of 15.
        float min = (!customAxisMinSet) ? dataMin - spaceBottom : axisMinimum;
        float max = (!customAxisMaxSet) ? dataMax + spaceTop : axisMaximum;

        // avoid an empty range
        if (Math.abs(max - min) == 0) {
            max += 1f;
            min -= 1f;
        }

        this.axisMinimum = min;
        this.axisMaximum = max;

        // redefine the range
        this.axisRange = Math.abs(max - min);
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    /**
     * Returns the formatted label at the specified index. This will either
     * use the auto-formatter or the custom formatter (if one is set).
     *
     * @param index
     * @return
     */
    public String getFormattedLabel(int index) {

        // An out-of-range index yields an empty label instead of throwing.
        if (index < 0 || index >= entries.length)
            return "";
        else
            return getValueFormatter().getAxisLabel(entries[index], this);
    }

    /**
     * the number of label entries the axis should have
     * max = 25,
     * min = 2,
     * default = 6
     *
     * @return
     */
    public int getLabelCount() {
        return labelCount;
    }

    /**
     * @return the minimum interval between axis values
     */
    public float getGranularity() {
        return granularity;
    }

    public int getGridColor() {
        return gridColor;
    }

    public DashPathEffect getZeroLineDashPathEffect() {
        return zeroLineDashPathEffect;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    /**
     * Returns the longest formatted label (in terms of characters), this axis contains.
     *
     * @return
     */
    public String getLongestLabel() {

        // With no entries the result is "". On equal lengths the first label is kept.
        String longest = "";

        for (int i = 0; i < entries.length; i++) {

            String text = getFormattedLabel(i);

            if (text != null && longest.length() < text.length())
                longest = text;
        }

        return longest;
    }

    /**
     * Returns the ValueFormatter that is used for formatting labels,
     * recreating the default one if the decimals changed.
     *
     * @return
     */
    public ValueFormatter getValueFormatter() {

        // && binds tighter than ||. A default formatter is rebuilt when decimals changed, while a
        // custom formatter is always kept.
        if (valueFormatter == null ||
                (valueFormatter instanceof DefaultAxisValueFormatter) && ((DefaultAxisValueFormatter) valueFormatter).getDecimalDigits() != this.decimals) {
            valueFormatter = new DefaultAxisValueFormatter(this.decimals);
        }

        return valueFormatter;
    }

    public boolean isDrawLimitLines() {
        // Needs both the flag and a positive limitLineCount. limitLineCount is kept separately
        // from limitLines.size().
        return drawLimitLinesBehindData && limitLineCount > 0;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }

    /**
     * Are axis labels drawn or not
     * @return
     */
    public boolean isDrawLabels() {
        return drawLabels;
    }

}
