/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.highlight.IHighlighter (the library is
 * not served here): finds the value under a touch.
 */
package com.github.mikephil.charting.highlight;

public interface IHighlighter {

    /**
     * The highlight for the touch at x, y in pixels, or null when no value is there.
     */
    Highlight getHighlight(float x, float y);
}
