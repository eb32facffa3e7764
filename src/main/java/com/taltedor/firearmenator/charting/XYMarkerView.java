/*
 * Chart marker that, on highlight, shows the x value's label from the supplied axis formatter as
 * the caliber and the y value as a whole-number count, and is drawn centred above the touched
 * point.
 */
package com.taltedor.firearmenator.charting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.taltedor.firearmenator.free.R;

import java.text.DecimalFormat;

@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {
    public final TextView contentView;
    public final DecimalFormat countFormat;
    public final ValueFormatter formatter;

    public XYMarkerView(Context context, ValueFormatter xAxisValueFormatter) {
        super(context, R.layout.custom_marker_view);
        this.formatter = xAxisValueFormatter;
        this.contentView = findViewById(R.id.tvContent);
        this.countFormat = new DecimalFormat("###");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // The "###" pattern prints no decimals, so a y of 12.0 appears as "12"; the axis argument
        // is passed as null to the formatter.
        this.contentView.setText(String.format("Caliber: %s, Count: %s", this.formatter.getAxisLabel(e.getX(), null), this.countFormat.format(e.getY())));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // The offset centres the marker horizontally and lifts it its full height; for example, a
        // 200×80 marker gives an offset of (-100, -80).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
