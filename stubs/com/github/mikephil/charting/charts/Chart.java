/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.Chart (the library is not served
 * here). Holds the data, the legend, the description and the selection of a chart, draws them in
 * onDraw, and turns a tap into a selection reported to the listener. Subclasses draw the values.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    public T data;
    public final Description description = new Description();
    public final Legend legend = new Legend();
    public final XAxis xAxis = new XAxis();
    public final ChartAnimator animator = new ChartAnimator(animation -> postInvalidateOnAnimation());
    public MarkerView marker;
    public OnChartValueSelectedListener selectionListener;
    public Highlight[] highlighted;
    /** Values are written on the chart only while it has at most this many entries. */
    public int maxVisibleValueCount = 100;
    public boolean highlightPerTapEnabled = true;
    public float dragDecelerationFrictionCoef = 0.9f;
    /** Extra room around the drawing area, in pixels. */
    public float extraLeftOffset;
    public float extraTopOffset;
    public float extraRightOffset;
    public float extraBottomOffset;
    /** Where the values are drawn: the view minus legend, labels and extra offsets. */
    public final RectF contentRect = new RectF();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public float touchDownX;
    public float touchDownY;
    public boolean dragging;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        if (data != null) {
            notifyDataSetChanged();
        }
        invalidate();
    }

    public T getData() {
        return data;
    }

    /**
     * Works out the axes and layout again after the data changed.
     */
    public abstract void notifyDataSetChanged();

    /**
     * The value under the touch at x, y in pixels, or null.
     */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    /**
     * Where the marker of a selected value points, in pixels.
     */
    public abstract MPPointF getMarkerPosition(Highlight highlight);

    /**
     * Lays out contentRect and draws the data into it.
     */
    public abstract void drawChart(Canvas canvas);

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /**
     * Offsets in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeftOffset = Utils.convertDpToPixel(left);
        extraTopOffset = Utils.convertDpToPixel(top);
        extraRightOffset = Utils.convertDpToPixel(right);
        extraBottomOffset = Utils.convertDpToPixel(bottom);
    }

    /**
     * Kept for the library's fling after a drag; this stand-in stops when the finger lifts.
     */
    public void setDragDecelerationFrictionCoef(float coefficient) {
        // The library clamps this coefficient, so a value below 0 becomes 0 and a value of 1 or
        // more becomes 0.999. This stub stores any value unchecked.
        dragDecelerationFrictionCoef = coefficient;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    /**
     * Selects these values without telling the listener; null clears the selection.
     */
    public void highlightValues(Highlight[] highlights) {
        highlighted = highlights;
        invalidate();
    }

    /**
     * Selects one value, or clears the selection for null, and tells the listener if asked to.
     */
    public void highlightValue(Highlight highlight, boolean callListener) {
        Entry entry = highlight == null || data == null ? null : data.getEntryForHighlight(highlight);
        highlighted = entry == null ? null : new Highlight[] { highlight };
        if (callListener && selectionListener != null) {
            if (entry == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(entry, highlight);
            }
        }
        invalidate();
    }

    public boolean isHighlighted(int dataSetIndex, float x) {
        if (highlighted == null) {
            return false;
        }
        for (Highlight highlight : highlighted) {
            if (highlight.getDataSetIndex() == dataSetIndex && highlight.getX() == x) {
                return true;
            }
        }
        return false;
    }

    public void animateX(int durationMillis) {
        animator.animateX(durationMillis, Easing.Linear);
    }

    public void animateY(int durationMillis) {
        animator.animateY(durationMillis, Easing.Linear);
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animator.animateY(durationMillis, easing);
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
        animator.animateXY(durationMillisX, durationMillisY, Easing.Linear);
    }

    /**
     * Here the library's Chart lays each child view out over its whole bounds. This stub's empty
     * body lays out none.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The chart draws everything itself; it holds no child views.
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTypeface(null);
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(Utils.convertDpToPixel(12f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        drawChart(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarker(canvas);
    }

    /**
     * The legend's rows: one colour and label per data set. Pie charts list their slices instead.
     */
    public void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = data.getDataSetByIndex(i);
            labels.add(set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    /**
     * Lays out contentRect inside the view: the extra offsets, then room for a legend drawn beside
     * the chart. Subclasses shrink it further for their labels.
     */
    public void calculateOffsets() {
        contentRect.set(extraLeftOffset, extraTopOffset, getWidth() - extraRightOffset,
                getHeight() - extraBottomOffset);
        if (!legend.isEnabled() || legend.drawInside) {
            return;
        }
        float[] size = measureLegend();
        if (legend.orientation == Legend.LegendOrientation.VERTICAL) {
            if (legend.horizontalAlignment == Legend.LegendHorizontalAlignment.LEFT) {
                contentRect.left += size[0] + legend.xOffset;
            } else if (legend.horizontalAlignment == Legend.LegendHorizontalAlignment.RIGHT) {
                contentRect.right -= size[0] + legend.xOffset;
            }
        } else {
            if (legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP) {
                contentRect.top += size[1] + legend.yOffset;
            } else if (legend.verticalAlignment == Legend.LegendVerticalAlignment.BOTTOM) {
                contentRect.bottom -= size[1] + legend.yOffset;
            }
        }
    }

    /**
     * Width and height of the legend in pixels.
     */
    public float[] measureLegend() {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegendEntries(labels, colors);
        setLegendPaint();
        float lineHeight = Math.max(legend.formSize, textPaint.getFontSpacing());
        float width = 0f;
        float height = 0f;
        for (String label : labels) {
            float entryWidth = legend.formSize + legend.formToTextSpace + textPaint.measureText(label == null ? "" : label);
            if (legend.orientation == Legend.LegendOrientation.VERTICAL) {
                width = Math.max(width, entryWidth);
                height += lineHeight + legend.yEntrySpace;
            } else {
                width += entryWidth + legend.xEntrySpace;
                height = lineHeight;
            }
        }
        return new float[] { width, height };
    }

    public void setLegendPaint() {
        textPaint.setTypeface(legend.getTypeface());
        textPaint.setTextSize(legend.getTextSize());
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    public void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || legend.form == Legend.LegendForm.NONE) {
            return;
        }
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegendEntries(labels, colors);
        float[] size = measureLegend();
        float lineHeight = Math.max(legend.formSize, textPaint.getFontSpacing());

        float left;
        if (legend.horizontalAlignment == Legend.LegendHorizontalAlignment.LEFT) {
            left = legend.xOffset + extraLeftOffset;
        } else if (legend.horizontalAlignment == Legend.LegendHorizontalAlignment.RIGHT) {
            left = getWidth() - extraRightOffset - legend.xOffset - size[0];
        } else {
            left = (getWidth() - size[0]) / 2f;
        }
        float top;
        if (legend.verticalAlignment == Legend.LegendVerticalAlignment.TOP) {
            top = legend.yOffset + extraTopOffset;
        } else if (legend.verticalAlignment == Legend.LegendVerticalAlignment.BOTTOM) {
            top = getHeight() - extraBottomOffset - legend.yOffset - size[1];
        } else {
            top = (getHeight() - size[1]) / 2f;
        }

        float x = left;
        float y = top;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) == null ? "" : labels.get(i);
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(colors.get(i));
            float formTop = y + (lineHeight - legend.formSize) / 2f;
            if (legend.form == Legend.LegendForm.CIRCLE) {
                float radius = legend.formSize / 2f;
                canvas.drawCircle(x + radius, formTop + radius, radius, shapePaint);
            } else {
                canvas.drawRect(x, formTop, x + legend.formSize, formTop + legend.formSize, shapePaint);
            }
            float textX = x + legend.formSize + legend.formToTextSpace;
            canvas.drawText(label, textX, y + lineHeight / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            if (legend.orientation == Legend.LegendOrientation.VERTICAL) {
                y += lineHeight + legend.yEntrySpace;
            } else {
                x = textX + textPaint.measureText(label) + legend.xEntrySpace;
            }
        }
    }

    public void drawDescription(Canvas canvas) {
        if (!description.isEnabled() || description.getText() == null || description.getText().isEmpty()) {
            return;
        }
        textPaint.setTypeface(description.getTypeface());
        textPaint.setTextSize(description.getTextSize());
        textPaint.setColor(description.getTextColor());
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.getText(), contentRect.right - description.getXOffset(),
                contentRect.bottom - description.getYOffset(), textPaint);
    }

    public void drawMarker(Canvas canvas) {
        if (marker == null || highlighted == null) {
            return;
        }
        // For each highlight, the library skips a marker whose position lies outside the content
        // area. This stub draws a marker for every highlighted entry, wherever its position falls.
        for (Highlight highlight : highlighted) {
            Entry entry = data.getEntryForHighlight(highlight);
            if (entry == null) {
                continue;
            }
            MPPointF position = getMarkerPosition(highlight);
            marker.refreshContent(entry, highlight);
            marker.draw(canvas, position.x, position.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                dragging = false;
                onDragStart(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                float slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging || Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > slop) {
                    dragging = true;
                    onDrag(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging && highlightPerTapEnabled) {
                    performClick();
                    Highlight highlight = getHighlightByTouchPoint(event.getX(), event.getY());
                    // Tapping the selected value again clears the selection.
                    if (highlight != null && highlighted != null && highlight.equalTo(highlighted[0])) {
                        highlight = null;
                    }
                    highlightValue(highlight, true);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A finger went down at x, y; round charts start turning from here.
     */
    public void onDragStart(float x, float y) {
    }

    /**
     * The finger moved to x, y while dragging.
     */
    public void onDrag(float x, float y) {
    }
}
