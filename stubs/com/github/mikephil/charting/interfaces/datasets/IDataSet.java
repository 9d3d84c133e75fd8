// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    /** Recomputes the minimum and maximum from all entries. */
    void calcMinMax();

    int getEntryCount();

    T getEntryForIndex(int index);

    /** The entry with the x nearest to xValue; among equal x the one nearest to closestToY (unless NaN). */
    T getEntryForXValue(float xValue, float closestToY);

    boolean addEntry(T e);

    boolean removeFirst();

    void clear();

    String getLabel();

    YAxis.AxisDependency getAxisDependency();

    int getColor();

    int getColor(int index);

    List<Integer> getColors();

    void setValueTextColor(int color);

    int getValueTextColor();

    void setValueTextSize(float size);

    float getValueTextSize();

    ValueFormatter getValueFormatter();

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();
}
