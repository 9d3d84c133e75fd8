// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/** Data sets of a radar chart: entry i of each set lies on spoke i. */
public class RadarData extends ChartData<IDataSet<Entry>> {

    public RadarData(List<IDataSet<Entry>> dataSets) {
        super(dataSets);
    }
}
