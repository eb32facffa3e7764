package com.taltedor.firearmenator.charting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.taltedor.firearmenator.free.R;

import java.text.DecimalFormat;

import unnamed.e40;
import unnamed.jr0;
import unnamed.wt;
import unnamed.zn;

/**
 * Chart marker showing the caliber label and count for the highlighted entry. It is only built in
 * code, which is why the view-constructor lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
public class XYMarkerView extends MarkerView {
    public final TextView contentView;
    public final DecimalFormat countFormat;
    public final jr0 formatter;

    public XYMarkerView(Context context, jr0 xAxisValueFormatter) {
        super(context, R.layout.custom_marker_view);
        this.formatter = xAxisValueFormatter;
        this.contentView = (TextView) findViewById(R.id.tvContent);
        // "###" prints the count as a whole number without grouping, e.g. 12.0 gives "12" and 12.6
        // gives "13".
        this.countFormat = new DecimalFormat("###");
    }

    @Override
    public void b(zn e, wt highlight) {

        this.contentView.setText(String.format("Caliber: %s, Count: %s", this.formatter.a(e.g(), null), this.countFormat.format(e.c())));
        super.b(e, highlight);
    }

    @Override
    public e40 getOffset() {
        // Centres the marker horizontally on the point and places it above the point. For example,
        // a 200x80 view gives an offset of (-100, -80).
        return new e40(-(getWidth() / 2), -getHeight());
    }
}
