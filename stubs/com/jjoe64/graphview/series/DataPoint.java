// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

import java.io.Serializable;

/**
 * A point of a series with fixed x and y.
 */
public class DataPoint implements DataPointInterface, Serializable {
    private final double x;
    private final double y;

    public DataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "[" + x + "/" + y + "]";
    }
}
