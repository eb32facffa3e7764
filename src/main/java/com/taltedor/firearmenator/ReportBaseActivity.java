package com.taltedor.firearmenator;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * Base of the chart screens: the typefaces their axes, values and slice labels are drawn with.
 */
public abstract class ReportBaseActivity extends Activity {
    public Typeface chartTypeface;
    public Typeface labelTypeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chartTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        labelTypeface = Typeface.create("sans-serif", Typeface.BOLD);
    }
}
