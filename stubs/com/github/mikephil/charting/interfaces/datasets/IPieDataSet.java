/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.IPieDataSet (the
 * library is not served here).
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {

    /** Pixels. */
    float getSliceSpace();

    /** Pixels. */
    float getSelectionShift();
}
