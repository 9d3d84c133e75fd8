// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

/**
 * Whether the graph draws a legend of its series' titles.
 */
public class LegendRenderer {
    private final GraphView graphView;
    private boolean visible;

    LegendRenderer(GraphView graphView) {
        this.graphView = graphView;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        graphView.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }
}
