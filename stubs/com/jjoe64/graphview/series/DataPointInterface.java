// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

/**
 * A point of a series: x and y in data units.
 */
public interface DataPointInterface {
    double getX();

    double getY();
}
