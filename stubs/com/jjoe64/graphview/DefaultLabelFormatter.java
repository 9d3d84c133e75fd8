// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

import java.text.NumberFormat;

/**
 * Labels a value as a number of the default locale with at most two decimals.
 */
public class DefaultLabelFormatter implements LabelFormatter {
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public DefaultLabelFormatter() {
        numberFormat.setMaximumFractionDigits(2);
    }

    @Override
    public String formatLabel(double value, boolean isValueX) {
        return numberFormat.format(value);
    }
}
