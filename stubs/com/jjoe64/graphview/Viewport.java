// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

import com.jjoe64.graphview.series.Series;

import java.util.List;

/**
 * The visible range of the main scale: the bounds set by hand where an axis is manual, otherwise
 * the range of the graph's series.
 */
public class Viewport {
    private final GraphView graphView;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    private boolean xAxisBoundsManual;
    private boolean yAxisBoundsManual;
    private boolean scalable;
    private boolean scalableY;

    Viewport(GraphView graphView) {
        this.graphView = graphView;
    }

    public void setMinX(double minX) {
        this.minX = minX;
        graphView.invalidate();
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
        graphView.invalidate();
    }

    public void setMinY(double minY) {
        this.minY = minY;
        graphView.invalidate();
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
        graphView.invalidate();
    }

    public void setXAxisBoundsManual(boolean xAxisBoundsManual) {
        this.xAxisBoundsManual = xAxisBoundsManual;
        graphView.invalidate();
    }

    public void setYAxisBoundsManual(boolean yAxisBoundsManual) {
        this.yAxisBoundsManual = yAxisBoundsManual;
        graphView.invalidate();
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    public boolean isScalable() {
        return scalable;
    }

    public void setScalableY(boolean scalableY) {
        this.scalableY = scalableY;
    }

    public boolean isScalableY() {
        return scalableY;
    }

    public double getMinX() {
        return xAxisBoundsManual ? minX : bound(graphView.getSeries(), false, false);
    }

    public double getMaxX() {
        return xAxisBoundsManual ? maxX : bound(graphView.getSeries(), false, true);
    }

    public double getMinY() {
        return yAxisBoundsManual ? minY : bound(graphView.getSeries(), true, false);
    }

    public double getMaxY() {
        return yAxisBoundsManual ? maxY : bound(graphView.getSeries(), true, true);
    }

    /**
     * The lowest or highest x or y over the non-empty series, 0 without any.
     */
    static double bound(List<Series> seriesList, boolean y, boolean highest) {
        double result = Double.NaN;
        for (Series<?> series : seriesList) {
            if (series.isEmpty()) {
                continue;
            }
            double value = y
                    ? (highest ? series.getHighestValueY() : series.getLowestValueY())
                    : (highest ? series.getHighestValueX() : series.getLowestValueX());
            if (Double.isNaN(result)) {
                result = value;
            } else {
                result = highest ? Math.max(result, value) : Math.min(result, value);
            }
        }
        return Double.isNaN(result) ? 0 : result;
    }
}
