// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

/**
 * Told which point of which series a tap on the graph hit.
 */
public interface OnDataPointTapListener {
    void onTap(Series series, DataPointInterface dataPoint);
}
