// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * The data sets of a chart (the caller's list, kept by reference) and their common x range and y
 * range per axis. An axis without data sets takes the other axis' range.
 */
public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected List<T> mDataSets;
    private float mXMin;
    private float mXMax;
    private float[] mLeftAxis = new float[2];
    private float[] mRightAxis = new float[2];

    public ChartData(List<T> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    /** Recomputes the range of every data set, then the common ranges. */
    public void notifyDataChanged() {
        for (T set : mDataSets) {
            set.calcMinMax();
        }
        calcMinMax();
    }

    protected void calcMinMax() {
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        for (T set : mDataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            float[] axis = set.getAxisDependency() == AxisDependency.LEFT ? left : right;
            axis[0] = Math.min(axis[0], set.getYMin());
            axis[1] = Math.max(axis[1], set.getYMax());
        }
        // With no entries at all, the x range becomes 0 to 0 here, while MPAndroidChart leaves it
        // at Float.MAX_VALUE to -Float.MAX_VALUE.
        if (mXMin > mXMax) {
            mXMin = 0f;
            mXMax = 0f;
        }
        if (left[0] > left[1]) {
            left = right;
        }
        if (right[0] > right[1]) {
            right = left;
        }
        // In the same way, both y ranges become 0 to 0 when no data set has entries, where
        // MPAndroidChart still returns the unset extremes.
        if (left[0] > left[1]) {
            left = new float[2];
            right = left;
        }
        mLeftAxis = left;
        mRightAxis = right;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    /** Null for an index outside the list. */
    public T getDataSetByIndex(int index) {
        return index < 0 || index >= mDataSets.size() ? null : mDataSets.get(index);
    }

    /** Appends the entry to the data set at dataSetIndex; an index outside the list adds nothing. */
    @SuppressWarnings("unchecked")
    public void addEntry(Entry e, int dataSetIndex) {
        T set = getDataSetByIndex(dataSetIndex);
        if (set != null && ((IDataSet<Entry>) set).addEntry(e)) {
            calcMinMax();
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /** The data set with the most entries, null without data sets. */
    public T getMaxEntryCountSet() {
        T max = null;
        for (T set : mDataSets) {
            if (max == null || set.getEntryCount() > max.getEntryCount()) {
                max = set;
            }
        }
        return max;
    }

    public Entry getEntryForHighlight(Highlight highlight) {
        T set = getDataSetByIndex(highlight.getDataSetIndex());
        return set == null ? null : set.getEntryForXValue(highlight.getX(), highlight.getY());
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(AxisDependency axis) {
        return axis == AxisDependency.LEFT ? mLeftAxis[0] : mRightAxis[0];
    }

    public float getYMax(AxisDependency axis) {
        return axis == AxisDependency.LEFT ? mLeftAxis[1] : mRightAxis[1];
    }
}
