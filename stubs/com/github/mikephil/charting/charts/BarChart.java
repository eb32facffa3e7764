/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.BarChart (the library is not
 * served here). Draws vertical bars over an x axis with a value axis on each side, the values above
 * the bars, grid lines, and the selected bar darkened with the marker at its top. A tap on a bar
 * selects it. Zooming is not offered.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.MPPointF;

public class BarChart extends Chart<BarData> {

    public final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    public final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    public boolean drawBarShadow = false;
    public boolean drawValueAboveBar = true;
    public boolean pinchZoom = false;
    public boolean drawGridBackground = false;
    public int gridBackgroundColor = Color.rgb(240, 240, 240);
    public int barShadowColor = Color.rgb(215, 215, 215);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * Kept for the library's zoom setting; this stand-in does not zoom.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    @Override
    public void notifyDataSetChanged() {
        if (data == null || data.getEntryCount() == 0) {
            invalidate();
            return;
        }
        float halfBar = data.getBarWidth() / 2f;
        xAxis.calculate(data.getXMin() - halfBar, data.getXMax() + halfBar);
        // Bars grow from zero, so zero is always inside the value range.
        axisLeft.calculate(Math.min(0f, data.getYMin()), Math.max(0f, data.getYMax()));
        axisRight.calculate(Math.min(0f, data.getYMin()), Math.max(0f, data.getYMax()));
        computeAxisEntries(xAxis);
        computeAxisEntries(axisLeft);
        computeAxisEntries(axisRight);
        invalidate();
    }

    /**
     * Picks the label values of an axis: labelCount values spread over its range, on whole steps of
     * the granularity when that is set, or exactly labelCount values when the count is forced.
     */
    public static void computeAxisEntries(AxisBase axis) {
        float min = axis.axisMinimum;
        float max = axis.axisMaximum;
        int count = axis.getLabelCount();
        if (axis.isForceLabels()) {
            axis.entries = new float[count];
            for (int i = 0; i < count; i++) {
                axis.entries[i] = min + (max - min) * i / (count - 1);
            }
            return;
        }
        // MPAndroidChart rounds the raw step to one significant digit and lifts only leading
        // digits 6 to 9 to the next power of ten, so steps of 3 or 4 occur there; niceStep instead
        // rounds up to 1, 2 or 5. For example, an axis from 0 to 18 with 6 labels has a raw step
        // of 3, which becomes 5 here and gives labels 0, 5, 10, 15, where the library would give
        // 0, 3, … 18.
        double interval = niceStep((max - min) / count);
        if (axis.isGranularityEnabled() && interval < axis.getGranularity()) {
            interval = axis.getGranularity();
        }
        double first = Math.ceil(min / interval) * interval;
        int n = 0;
        for (double value = first; value <= max; value += interval) {
            n++;
        }
        axis.entries = new float[n];
        for (int i = 0; i < n; i++) {
            axis.entries[i] = (float) (first + i * interval);
        }
        axis.decimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
    }

    /**
     * The step rounded up to 1, 2 or 5 times a power of ten.
     */
    public static double niceStep(double rough) {
        if (rough <= 0) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    public float xToPixel(float x) {
        return contentRect.left + (x - xAxis.axisMinimum) / xAxis.axisRange * contentRect.width();
    }

    public float yToPixel(float y, YAxis.AxisDependency dependency) {
        YAxis axis = dependency == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        return contentRect.bottom - (y - axis.axisMinimum) / axis.axisRange * contentRect.height();
    }

    public float pixelToX(float px) {
        return xAxis.axisMinimum + (px - contentRect.left) / contentRect.width() * xAxis.axisRange;
    }

    /**
     * The bar's rectangle in pixels, written into bounds.
     */
    public void getBarBounds(BarEntry entry, RectF bounds) {
        // Every bar is placed on the left axis, whatever its data set's axis dependency, and its
        // height is scaled by phase Y; MPAndroidChart's getBarBounds uses the set's own axis and
        // the full value, with no animation phase.
        float halfBar = data.getBarWidth() / 2f;
        float top = Math.max(entry.getY(), 0f) * animator.getPhaseY();
        float bottom = Math.min(entry.getY(), 0f) * animator.getPhaseY();
        bounds.set(xToPixel(entry.getX() - halfBar), yToPixel(top, YAxis.AxisDependency.LEFT),
                xToPixel(entry.getX() + halfBar), yToPixel(bottom, YAxis.AxisDependency.LEFT));
    }

    /**
     * The entry's point in pixels, measured on the given axis.
     */
    public MPPointF getPosition(Entry entry, YAxis.AxisDependency dependency) {
        return MPPointF.getInstance(xToPixel(entry.getX()), yToPixel(entry.getY(), dependency));
    }

    public float getLowestVisibleX() {
        return xAxis.axisMinimum;
    }

    public float getHighestVisibleX() {
        return xAxis.axisMaximum;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (!contentRect.contains(x, y)) {
            return null;
        }
        float value = pixelToX(x);
        float halfBar = data.getBarWidth() / 2f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                if (Math.abs(entry.getX() - value) <= halfBar) {
                    return new Highlight(entry.getX(), entry.getY(), i);
                }
            }
        }
        return null;
    }

    @Override
    public MPPointF getMarkerPosition(Highlight highlight) {
        return MPPointF.getInstance(xToPixel(highlight.getX()),
                yToPixel(highlight.getY() * animator.getPhaseY(), YAxis.AxisDependency.LEFT));
    }

    @Override
    public void calculateOffsets() {
        super.calculateOffsets();
        contentRect.left += yAxisWidth(axisLeft);
        contentRect.right -= yAxisWidth(axisRight);
        float xLabels = 0f;
        if (xAxis.isEnabled() && xAxis.isDrawLabels()) {
            setAxisPaint(xAxis);
            xLabels = textPaint.getFontSpacing() + xAxis.yOffset;
        }
        // Half a line of room on the other side keeps the top label of a value axis on screen.
        float halfLine = textPaint.getFontSpacing() / 2f;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            contentRect.bottom -= xLabels;
            contentRect.top += halfLine;
        } else {
            contentRect.top += xLabels;
            contentRect.bottom -= halfLine;
        }
    }

    public float yAxisWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabels()
                || axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART) {
            return 0f;
        }
        setAxisPaint(axis);
        return textPaint.measureText(axis.getLongestLabel()) + axis.xOffset * 2f + axis.extraOffset;
    }

    public void setAxisPaint(AxisBase axis) {
        textPaint.setTypeface(axis.getTypeface());
        textPaint.setTextSize(axis.getTextSize());
        textPaint.setColor(axis.getTextColor());
    }

    @Override
    public void drawChart(Canvas canvas) {
        calculateOffsets();

        if (drawGridBackground) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(gridBackgroundColor);
            canvas.drawRect(contentRect, shapePaint);
        }
        drawGridLines(canvas);
        drawBars(canvas);
        drawAxisLines(canvas);
        drawXLabels(canvas);
        drawYLabels(canvas, axisLeft);
        drawYLabels(canvas, axisRight);
        drawValues(canvas);
    }

    public void drawGridLines(Canvas canvas) {
        shapePaint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawGridLines()) {
            shapePaint.setColor(xAxis.getGridColor());
            shapePaint.setStrokeWidth(xAxis.getGridLineWidth());
            for (float value : xAxis.entries) {
                float x = xToPixel(value);
                canvas.drawLine(x, contentRect.top, x, contentRect.bottom, shapePaint);
            }
        }
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled() || !axis.isDrawGridLines()) {
                continue;
            }
            shapePaint.setColor(axis.getGridColor());
            shapePaint.setStrokeWidth(axis.getGridLineWidth());
            for (float value : axis.entries) {
                float y = yToPixel(value, axis.getAxisDependency());
                canvas.drawLine(contentRect.left, y, contentRect.right, y, shapePaint);
            }
        }
    }

    public void drawBars(Canvas canvas) {
        RectF bar = new RectF();
        shapePaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < visibleEntryCount(set); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                getBarBounds(entry, bar);
                if (drawBarShadow) {
                    shapePaint.setColor(barShadowColor);
                    canvas.drawRect(bar.left, contentRect.top, bar.right, contentRect.bottom, shapePaint);
                }
                shapePaint.setColor(set.getColor(j));
                canvas.drawRect(bar, shapePaint);
                // The darkening is always black at alpha 120; the library instead uses the data
                // set's highlight colour and alpha and skips sets with highlighting turned off,
                // neither of which is checked here.
                if (isHighlighted(i, entry.getX())) {
                    shapePaint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(bar, shapePaint);
                }
            }
        }
    }

    /**
     * While the x phase animates, bars appear one after another from the left.
     */
    public int visibleEntryCount(IBarDataSet set) {
        return (int) Math.ceil(set.getEntryCount() * animator.getPhaseX());
    }

    public void drawAxisLines(Canvas canvas) {
        shapePaint.setStyle(Paint.Style.STROKE);
        if (xAxis.isEnabled() && xAxis.isDrawAxisLine()) {
            shapePaint.setColor(xAxis.getAxisLineColor());
            shapePaint.setStrokeWidth(xAxis.getAxisLineWidth());
            float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? contentRect.bottom : contentRect.top;
            canvas.drawLine(contentRect.left, y, contentRect.right, y, shapePaint);
        }
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            if (!axis.isEnabled() || !axis.isDrawAxisLine()) {
                continue;
            }
            shapePaint.setColor(axis.getAxisLineColor());
            shapePaint.setStrokeWidth(axis.getAxisLineWidth());
            float x = axis.getAxisDependency() == YAxis.AxisDependency.LEFT ? contentRect.left : contentRect.right;
            canvas.drawLine(x, contentRect.top, x, contentRect.bottom, shapePaint);
        }
    }

    public void drawXLabels(Canvas canvas) {
        if (!xAxis.isEnabled() || !xAxis.isDrawLabels()) {
            return;
        }
        setAxisPaint(xAxis);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float y = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM
                ? contentRect.bottom + xAxis.yOffset - textPaint.ascent()
                : contentRect.top - xAxis.yOffset - textPaint.descent();
        for (int i = 0; i < xAxis.entries.length; i++) {
            canvas.drawText(xAxis.getFormattedLabel(i), xToPixel(xAxis.entries[i]), y, textPaint);
        }
    }

    public void drawYLabels(Canvas canvas, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabels()) {
            return;
        }
        setAxisPaint(axis);
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        float x;
        if (left == outside) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            x = (left ? contentRect.left : contentRect.right) - axis.xOffset;
        } else {
            textPaint.setTextAlign(Paint.Align.LEFT);
            x = (left ? contentRect.left : contentRect.right) + axis.xOffset;
        }
        float centre = -(textPaint.ascent() + textPaint.descent()) / 2f;
        for (int i = 0; i < axis.entries.length; i++) {
            float y = yToPixel(axis.entries[i], axis.getAxisDependency());
            canvas.drawText(axis.getFormattedLabel(i), x, y + centre, textPaint);
        }
    }

    public void drawValues(Canvas canvas) {
        // Values are drawn up to and including maxVisibleValueCount entries, where the library
        // needs fewer than that count. Each set's values are also drawn even if the set turns
        // value drawing off or is hidden, which the library checks per set.
        if (data.getEntryCount() > maxVisibleValueCount) {
            return;
        }
        RectF bar = new RectF();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            textPaint.setTypeface(set.getValueTypeface());
            textPaint.setTextSize(set.getValueTextSize());
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float gap = textPaint.getTextSize() / 3f;
            for (int j = 0; j < visibleEntryCount(set); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                getBarBounds(entry, bar);
                // Every value is placed from the bar's top edge, so a negative bar's value sits at
                // the zero line; the library places values of negative bars at the bar's far end
                // instead.
                float y = drawValueAboveBar ? bar.top - gap - textPaint.descent() : bar.top + gap - textPaint.ascent();
                canvas.drawText(set.getValueFormatter().getBarLabel(entry), bar.centerX(), y, textPaint);
                Drawable icon = entry.getIcon();
                if (set.isDrawIconsEnabled() && icon != null) {
                    int size = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) textPaint.getTextSize();
                    int left = (int) (bar.centerX() - size / 2f + set.getIconsOffset().x);
                    int top = (int) (bar.top - size + set.getIconsOffset().y);
                    icon.setBounds(left, top, left + size, top + size);
                    icon.draw(canvas);
                }
            }
        }
    }
}
