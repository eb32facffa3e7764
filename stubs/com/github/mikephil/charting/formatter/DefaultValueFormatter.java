/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.DefaultValueFormatter (the
 * library is not served here): data values with a fixed number of decimals and grouped thousands.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class DefaultValueFormatter extends ValueFormatter {

    public final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        StringBuilder pattern = new StringBuilder("###,###,###,##0");
        for (int i = 0; i < digits; i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        format = new DecimalFormat(pattern.toString());
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
