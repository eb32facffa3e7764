/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (the library is not
 * served here). Draws one slice per entry, sized by its share of the total, with an optional hole
 * and centre text, each slice's label and value, and the selected slice moved outwards. A tap on a
 * slice selects it; a drag turns the pie.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.highlight.PieHighlighter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieChart extends PieRadarChartBase<PieData> {

    public final PieHighlighter highlighter = new PieHighlighter(this);
    public boolean usePercentValues = false;
    public boolean drawHole = true;
    public int holeColor = Color.WHITE;
    /** Radii in percent of the pie's radius. */
    public float holeRadiusPercent = 50f;
    public float transparentCircleRadiusPercent = 55f;
    public int transparentCircleColor = Color.WHITE;
    public int transparentCircleAlpha = 100;
    public CharSequence centerText = "";
    public boolean drawCenterText = true;
    public Typeface centerTextTypeface = null;
    public float centerTextSize = Utils.convertDpToPixel(12f);
    public int entryLabelColor = Color.WHITE;
    public Typeface entryLabelTypeface = null;
    public float entryLabelTextSize = Utils.convertDpToPixel(13f);
    /** Degrees each slice covers, and where each slice ends counted from the first. */
    public float[] drawAngles = new float[0];
    public float[] absoluteAngles = new float[0];

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public boolean isUsePercentValuesEnabled() {
        return usePercentValues;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    /**
     * @param size in dp
     */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = Utils.convertDpToPixel(size);
    }

    @Override
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        IPieDataSet set = data.getDataSet();
        float sum = data.getYValueSum();
        drawAngles = new float[set.getEntryCount()];
        absoluteAngles = new float[set.getEntryCount()];
        float end = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            drawAngles[i] = sum == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / sum * 360f;
            end += drawAngles[i];
            absoluteAngles[i] = end;
        }
        invalidate();
    }

    @Override
    public void collectLegendEntries(List<String> labels, List<Integer> colors) {
        IPieDataSet set = data.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }

    @Override
    public void calculateOffsets() {
        super.calculateOffsets();
        // Room for the selected slice to move out.
        float shift = data.getDataSet().getSelectionShift();
        contentRect.inset(shift, shift);
    }

    @Override
    public float getRadius() {
        return Math.min(contentRect.width(), contentRect.height()) / 2f;
    }

    @Override
    public int getIndexForAngle(float angle) {
        float a = normalizeAngle(angle - rotationAngle);
        for (int i = 0; i < absoluteAngles.length; i++) {
            if (absoluteAngles[i] > a) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        return highlighter.getHighlight(x, y);
    }

    /**
     * The middle of the slice, halfway across the ring between hole and edge.
     */
    @Override
    public MPPointF getMarkerPosition(Highlight highlight) {
        int index = (int) highlight.getX();
        return pointOnSlice(index, labelRadius());
    }

    /**
     * Without a hole, the library puts slice labels at 0.64 of the radius, while this stub uses
     * 0.7. With a hole, both use the middle of the ring between the hole and the edge.
     */
    public float labelRadius() {
        float radius = getRadius();
        float hole = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        return drawHole ? (radius + hole) / 2f : radius * 0.7f;
    }

    public float sliceStartAngle(int index) {
        return rotationAngle + (absoluteAngles[index] - drawAngles[index]) * animator.getPhaseY();
    }

    public MPPointF pointOnSlice(int index, float distance) {
        MPPointF center = getCenterOffsets();
        double middle = Math.toRadians(sliceStartAngle(index) + drawAngles[index] * animator.getPhaseY() / 2f);
        return MPPointF.getInstance(center.x + (float) (distance * Math.cos(middle)),
                center.y + (float) (distance * Math.sin(middle)));
    }

    @Override
    public void drawChart(Canvas canvas) {
        calculateOffsets();
        IPieDataSet set = data.getDataSet();
        MPPointF center = getCenterOffsets();
        float radius = getRadius();
        float phase = animator.getPhaseY();
        // The gap between slices, as an angle at the rim.
        float gapAngle = radius > 0f ? (float) Math.toDegrees(set.getSliceSpace() / radius) : 0f;

        shapePaint.setStyle(Paint.Style.FILL);
        RectF oval = new RectF();
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = drawAngles[i] * phase;
            if (sweep <= 0f) {
                continue;
            }
            float shift = isHighlighted(0, i) ? set.getSelectionShift() : 0f;
            double middle = Math.toRadians(sliceStartAngle(i) + sweep / 2f);
            float cx = center.x + (float) (shift * Math.cos(middle));
            float cy = center.y + (float) (shift * Math.sin(middle));
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            shapePaint.setColor(set.getColor(i));
            float gap = sweep > gapAngle ? gapAngle : 0f;
            canvas.drawArc(oval, sliceStartAngle(i) + gap / 2f, sweep - gap, true, shapePaint);
        }

        if (drawHole) {
            shapePaint.setColor(transparentCircleColor);
            shapePaint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(center.x, center.y, radius * transparentCircleRadiusPercent / 100f, shapePaint);
            shapePaint.setColor(holeColor);
            canvas.drawCircle(center.x, center.y, radius * holeRadiusPercent / 100f, shapePaint);
        }

        // The library lays the centre text out with line breaks inside the hole and keeps its text
        // spans. This stub draws it as one plain line.
        if (drawHole && drawCenterText && centerText.length() > 0) {
            textPaint.setTypeface(centerTextTypeface);
            textPaint.setTextSize(centerTextSize);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), center.x,
                    center.y - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }

        drawSliceTexts(canvas, set);
    }

    /**
     * Each slice's label and, below it, its value or percentage.
     */
    public void drawSliceTexts(Canvas canvas, IPieDataSet set) {
        float sum = data.getYValueSum();
        boolean drawValues = set.getEntryCount() <= maxVisibleValueCount;
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (drawAngles[i] <= 0f) {
                continue;
            }
            PieEntry entry = set.getEntryForIndex(i);
            MPPointF point = pointOnSlice(i, labelRadius());

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(entryLabelTypeface);
            textPaint.setTextSize(entryLabelTextSize);
            textPaint.setColor(entryLabelColor);
            float labelHeight = textPaint.getFontSpacing();
            // The library draws the value first and the label one line below it. This stub draws
            // the label on top and the value below.
            if (entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), point.x, point.y, textPaint);
            }

            if (drawValues) {
                float value = usePercentValues && sum != 0f ? entry.getY() / sum * 100f : entry.getY();
                textPaint.setTypeface(set.getValueTypeface());
                textPaint.setTextSize(set.getValueTextSize());
                textPaint.setColor(set.getValueTextColor());
                canvas.drawText(set.getValueFormatter().getPieLabel(value, entry), point.x,
                        point.y + labelHeight, textPaint);
            }

            Drawable icon = entry.getIcon();
            if (set.isDrawIconsEnabled() && icon != null) {
                int size = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) labelHeight;
                int left = (int) (point.x - size / 2f + set.getIconsOffset().x);
                int top = (int) (point.y - size / 2f + set.getIconsOffset().y);
                icon.setBounds(left, top, left + size, top + size);
                icon.draw(canvas);
            }
        }
    }
}
