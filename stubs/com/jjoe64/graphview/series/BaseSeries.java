// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the points, title, colour and tap listener of a series. The points are expected in
 * ascending x order.
 */
public abstract class BaseSeries<E extends DataPointInterface> implements Series<E> {
    private final List<E> data = new ArrayList<>();
    private String title;
    private int color = Color.BLUE;
    private OnDataPointTapListener onDataPointTapListener;

    public BaseSeries() {
    }

    public void resetData(E[] data) {
        this.data.clear();
        this.data.addAll(Arrays.asList(data));
    }

    @Override
    public double getLowestValueX() {
        return data.isEmpty() ? 0 : data.get(0).getX();
    }

    @Override
    public double getHighestValueX() {
        return data.isEmpty() ? 0 : data.get(data.size() - 1).getX();
    }

    @Override
    public double getLowestValueY() {
        double min = data.isEmpty() ? 0 : Double.MAX_VALUE;
        for (E point : data) {
            min = Math.min(min, point.getY());
        }
        return min;
    }

    @Override
    public double getHighestValueY() {
        double max = data.isEmpty() ? 0 : -Double.MAX_VALUE;
        for (E point : data) {
            max = Math.max(max, point.getY());
        }
        return max;
    }

    @Override
    public Iterator<E> getValues(double from, double until) {
        List<E> values = new ArrayList<>();
        for (E point : data) {
            if (point.getX() >= from && point.getX() <= until) {
                values.add(point);
            }
        }
        return values.iterator();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setOnDataPointTapListener(OnDataPointTapListener listener) {
        this.onDataPointTapListener = listener;
    }

    @Override
    public void onTap(E dataPoint) {
        if (onDataPointTapListener != null) {
            onDataPointTapListener.onTap(this, dataPoint);
        }
    }
}
