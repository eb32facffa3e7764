/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads). This is a stand-in, not the
 * library: the ads service can't be had, so this is a plain TextView that draws a placeholder box
 * with its text (e.g. "Ad") and loads nothing. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner-sized box with a grey border and centred text.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setGravity(Gravity.CENTER);
        setMinHeight((int) (50 * density));
        setTextColor(Color.DKGRAY);
        GradientDrawable box = new GradientDrawable();
        box.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
        box.setStroke((int) Math.max(1, density), Color.GRAY);
        setBackground(box);
    }

    /**
     * Nothing is loaded, so there is nothing to pause.
     */
    public void pause() {
    }

    public void resume() {
    }
}
