// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mAxisDependency;
    private boolean mDrawBottomYLabelEntry = true;
    private boolean mDrawTopYLabelEntry = true;

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public boolean isDrawBottomYLabelEntryEnabled() {
        return mDrawBottomYLabelEntry;
    }

    public boolean isDrawTopYLabelEntryEnabled() {
        return mDrawTopYLabelEntry;
    }

    /** Leaves 10% of the data range free above and below the data. */
    @Override
    public void calculate(float dataMin, float dataMax) {
        // A zero range gets no space here, while MPAndroidChart first widens it by 1 each way.
        float space = Math.abs(dataMax - dataMin) * 0.1f;
        super.calculate(dataMin - space, dataMax + space);
    }
}
