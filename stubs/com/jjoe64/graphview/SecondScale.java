// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

import com.jjoe64.graphview.series.Series;

import java.util.ArrayList;
import java.util.List;

/**
 * A second y scale on the right of the graph, with its own series, bounds and labels. Bounds not
 * set by hand follow its series.
 */
public class SecondScale {
    private final GraphView graphView;
    private final List<Series> series = new ArrayList<>();
    private LabelFormatter labelFormatter = new DefaultLabelFormatter();
    private double minY = Double.NaN;
    private double maxY = Double.NaN;

    SecondScale(GraphView graphView) {
        this.graphView = graphView;
    }

    public void addSeries(Series s) {
        series.add(s);
        graphView.invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        graphView.invalidate();
    }

    public List<Series> getSeries() {
        return series;
    }

    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        graphView.invalidate();
    }

    public LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }

    public void setMinY(double minY) {
        this.minY = minY;
        graphView.invalidate();
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
        graphView.invalidate();
    }

    public double getMinY() {
        return Double.isNaN(minY) ? Viewport.bound(series, true, false) : minY;
    }

    public double getMaxY() {
        return Double.isNaN(maxY) ? Viewport.bound(series, true, true) : maxY;
    }
}
