// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

import android.graphics.Canvas;

import com.jjoe64.graphview.GraphView;

import java.util.Iterator;

/**
 * A series of points that a GraphView draws on its main or its second scale.
 */
public interface Series<E extends DataPointInterface> {
    double getLowestValueX();

    double getHighestValueX();

    double getLowestValueY();

    double getHighestValueY();

    /**
     * The points with from <= x <= until, in the order of the data.
     */
    Iterator<E> getValues(double from, double until);

    String getTitle();

    int getColor();

    boolean isEmpty();

    void draw(GraphView graphView, Canvas canvas, boolean isSecondScale);

    void setOnDataPointTapListener(OnDataPointTapListener listener);

    /**
     * Called by the GraphView with this series' point nearest a tap.
     */
    void onTap(E dataPoint);
}
