// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bar width is fixed here, while MPAndroidChart's BarData lets setBarWidth change it, with
 * 0.85 as the default.
 */
public class BarData extends ChartData<IBarDataSet> {
    private final float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** Width of a bar in x units. */
    public float getBarWidth() {
        return mBarWidth;
    }
}
