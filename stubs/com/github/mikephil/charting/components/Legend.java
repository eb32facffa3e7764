/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend (the library is not
 * served here): where and how the chart lists its colours with their labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

public class Legend extends ComponentBase {

    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendForm { NONE, SQUARE, CIRCLE }

    public LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    public LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    public LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    public boolean drawInside = false;
    public LegendForm form = LegendForm.SQUARE;
    /** Sizes and spaces in pixels. */
    public float formSize = Utils.convertDpToPixel(8f);
    public float formToTextSpace = Utils.convertDpToPixel(5f);
    public float xEntrySpace = Utils.convertDpToPixel(6f);
    public float yEntrySpace = 0f;

    public Legend() {
        xOffset = Utils.convertDpToPixel(5f);
        yOffset = Utils.convertDpToPixel(3f);
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Whether the legend is drawn over the chart's drawing area rather than beside it.
     */
    public void setDrawInside(boolean drawInside) {
        this.drawInside = drawInside;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    /**
     * @param size in dp
     */
    public void setFormSize(float size) {
        formSize = Utils.convertDpToPixel(size);
    }

    /**
     * @param space in dp
     */
    public void setXEntrySpace(float space) {
        xEntrySpace = Utils.convertDpToPixel(space);
    }

    /**
     * @param space in dp
     */
    public void setYEntrySpace(float space) {
        yEntrySpace = Utils.convertDpToPixel(space);
    }
}
