/*
 * Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieDataSet (the library is not
 * served here): the slices of a pie with the gap between them and how far a selected one moves out.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> implements IPieDataSet {

    /** Pixels. */
    public float sliceSpace = 0f;
    public float selectionShift = Utils.convertDpToPixel(18f);

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    /**
     * @param space in dp
     */
    public void setSliceSpace(float space) {
        sliceSpace = Utils.convertDpToPixel(space);
    }

    @Override
    public float getSliceSpace() {
        return sliceSpace;
    }

    /**
     * @param shift in dp
     */
    public void setSelectionShift(float shift) {
        selectionShift = Utils.convertDpToPixel(shift);
    }

    @Override
    public float getSelectionShift() {
        return selectionShift;
    }
}
