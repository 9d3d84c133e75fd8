// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** Bars; the stack size is the largest stack among the entries given to the constructor. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private int mStackSize = 1;
    private String[] mStackLabels = {"Stack"};

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
        for (BarEntry e : mEntries) {
            if (e.isStacked()) {
                mStackSize = Math.max(mStackSize, e.getYVals().length);
            }
        }
    }

    /** A stack reaches from minus its negative sum up to its positive sum. */
    @Override
    protected void calcMinMax(BarEntry e) {
        super.calcMinMax(e);
        if (e.isStacked()) {
            mYMin = Math.min(mYMin, -e.getNegativeSum());
            mYMax = Math.max(mYMax, e.getPositiveSum());
        }
    }

    @Override
    public boolean isStacked() {
        return mStackSize > 1;
    }

    @Override
    public int getStackSize() {
        return mStackSize;
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    @Override
    public String[] getStackLabels() {
        return mStackLabels;
    }
}
