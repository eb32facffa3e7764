/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.DefaultAxisValueFormatter (the
 * library is not served here): axis labels with a fixed number of decimals and grouped thousands.
 */
package com.github.mikephil.charting.formatter;

public class DefaultAxisValueFormatter extends DefaultValueFormatter {

    public final int digits;

    public DefaultAxisValueFormatter(int digits) {
        super(digits);
        this.digits = digits;
    }

    public int getDecimalDigits() {
        return digits;
    }
}
