// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

/**
 * Turns an axis value into its label text.
 */
public interface LabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
