// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview.series;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;

import java.util.Iterator;

/**
 * Draws its points joined by straight lines, with the custom paint when one is set, otherwise
 * with its colour and thickness. Drawn at once, never animated.
 */
public class LineGraphSeries<E extends DataPointInterface> extends BaseSeries<E> {
    private int thickness = 5;
    private boolean drawDataPoints;
    private float dataPointsRadius = 10f;
    private boolean drawAsPath;
    private boolean animated;
    private Paint customPaint;

    public LineGraphSeries() {
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public void setDrawDataPoints(boolean drawDataPoints) {
        this.drawDataPoints = drawDataPoints;
    }

    /**
     * One path for the whole line instead of single segments, so that a dash pattern runs on.
     */
    public void setDrawAsPath(boolean drawAsPath) {
        this.drawAsPath = drawAsPath;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setCustomPaint(Paint customPaint) {
        this.customPaint = customPaint;
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, boolean isSecondScale) {
        Paint paint = customPaint;
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getColor());
            paint.setStrokeWidth(thickness);
            paint.setStyle(Paint.Style.STROKE);
        }
        Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(getColor());

        Viewport viewport = graphView.getViewport();
        Iterator<E> values = getValues(viewport.getMinX(), viewport.getMaxX());
        Path path = new Path();
        boolean first = true;
        float lastX = 0;
        float lastY = 0;
        while (values.hasNext()) {
            E point = values.next();
            float x = graphView.toPixelX(point.getX());
            float y = graphView.toPixelY(point.getY(), isSecondScale);
            if (drawAsPath) {
                if (first) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            } else if (!first) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            if (drawDataPoints) {
                canvas.drawCircle(x, y, dataPointsRadius, pointPaint);
            }
            lastX = x;
            lastY = y;
            first = false;
        }
        if (drawAsPath) {
            canvas.drawPath(path, paint);
        }
    }
}
