// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.formatter;

import java.util.Collection;

/** Labels the whole x values 0, 1, 2 ... with the given texts. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] mValues;

    public IndexAxisValueFormatter(Collection<String> values) {
        mValues = values.toArray(new String[0]);
    }

    @Override
    public String getFormattedValue(float value) {
        int index = Math.round(value);
        // Only exact whole values get a label here, while MPAndroidChart labels 2.3 as index 2.
        if (index < 0 || index >= mValues.length || index != value) {
            return "";
        }
        return mValues[index];
    }
}
