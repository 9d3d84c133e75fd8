// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

/**
 * The grid and label settings of the main scale.
 */
public class GridLabelRenderer {
    private final GraphView graphView;
    private String horizontalAxisTitle;
    private LabelFormatter labelFormatter = new DefaultLabelFormatter();
    private boolean highlightZeroLines = true;
    private int numHorizontalLabels = 5;
    private int numVerticalLabels = 5;

    GridLabelRenderer(GraphView graphView) {
        this.graphView = graphView;
    }

    public void setHorizontalAxisTitle(String horizontalAxisTitle) {
        this.horizontalAxisTitle = horizontalAxisTitle;
        graphView.invalidate();
    }

    public String getHorizontalAxisTitle() {
        return horizontalAxisTitle;
    }

    public void setLabelFormatter(LabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        graphView.invalidate();
    }

    public LabelFormatter getLabelFormatter() {
        return labelFormatter;
    }

    public void setHighlightZeroLines(boolean highlightZeroLines) {
        this.highlightZeroLines = highlightZeroLines;
        graphView.invalidate();
    }

    public boolean isHighlightZeroLines() {
        return highlightZeroLines;
    }

    public void setNumHorizontalLabels(int numHorizontalLabels) {
        this.numHorizontalLabels = numHorizontalLabels;
        graphView.invalidate();
    }

    public int getNumHorizontalLabels() {
        return numHorizontalLabels;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
        graphView.invalidate();
    }

    public int getNumVerticalLabels() {
        return numVerticalLabels;
    }
}
