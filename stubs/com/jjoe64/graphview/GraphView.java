// Stand-in for GraphView (not served by Maven Central): only what this app calls.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A graph of line series over a main scale (left) and a second scale (right), with grid labels,
 * an optional title and legend. A tap calls the tap listener of the series whose point lies
 * nearest to it.
 */
public class GraphView extends View {
    private static final float TEXT_SIZE = 24f;
    private static final float MARGIN = 10f;
    private static final float LABEL_WIDTH = 90f;

    private final List<Series> series = new ArrayList<>();
    private final Viewport viewport = new Viewport(this);
    private final GridLabelRenderer gridLabelRenderer = new GridLabelRenderer(this);
    private final LegendRenderer legendRenderer = new LegendRenderer(this);
    private SecondScale secondScale;
    private String title;

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSeries(Series s) {
        series.add(s);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public List<Series> getSeries() {
        return series;
    }

    public SecondScale getSecondScale() {
        if (secondScale == null) {
            secondScale = new SecondScale(this);
        }
        return secondScale;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return gridLabelRenderer;
    }

    public LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public String getTitle() {
        return title;
    }

    private boolean hasSecondScaleSeries() {
        return secondScale != null && !secondScale.getSeries().isEmpty();
    }

    private float contentLeft() {
        return LABEL_WIDTH;
    }

    private float contentRight() {
        return getWidth() - (hasSecondScaleSeries() ? LABEL_WIDTH : 2 * MARGIN);
    }

    private float contentTop() {
        return title == null ? 2 * MARGIN : TEXT_SIZE + 2 * MARGIN;
    }

    private float contentBottom() {
        float bottom = getHeight() - TEXT_SIZE - 2 * MARGIN;
        return gridLabelRenderer.getHorizontalAxisTitle() == null ? bottom : bottom - TEXT_SIZE - MARGIN;
    }

    /**
     * The pixel column of x on the viewport's x range.
     */
    public float toPixelX(double x) {
        double minX = viewport.getMinX();
        double range = viewport.getMaxX() - minX;
        double share = range == 0 ? 0.5 : (x - minX) / range;
        return (float) (contentLeft() + share * (contentRight() - contentLeft()));
    }

    /**
     * The pixel row of y on the main scale or on the second scale.
     */
    public float toPixelY(double y, boolean isSecondScale) {
        double minY = isSecondScale ? getSecondScale().getMinY() : viewport.getMinY();
        double maxY = isSecondScale ? getSecondScale().getMaxY() : viewport.getMaxY();
        double range = maxY - minY;
        double share = range == 0 ? 0.5 : (y - minY) / range;
        return (float) (contentBottom() - share * (contentBottom() - contentTop()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(TEXT_SIZE);
        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);
        float left = contentLeft();
        float right = contentRight();
        float top = contentTop();
        float bottom = contentBottom();

        if (title != null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, getWidth() / 2f, TEXT_SIZE + MARGIN / 2, textPaint);
        }

        // x grid and labels
        LabelFormatter formatter = gridLabelRenderer.getLabelFormatter();
        double minX = viewport.getMinX();
        double maxX = viewport.getMaxX();
        int countX = gridLabelRenderer.getNumHorizontalLabels();
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < countX; i++) {
            double x = countX == 1 ? minX : minX + (maxX - minX) * i / (countX - 1);
            float px = toPixelX(x);
            canvas.drawLine(px, top, px, bottom, gridPaint);
            canvas.drawText(formatter.formatLabel(x, true), px, bottom + TEXT_SIZE + MARGIN / 2, textPaint);
        }
        if (gridLabelRenderer.getHorizontalAxisTitle() != null) {
            canvas.drawText(gridLabelRenderer.getHorizontalAxisTitle(), (left + right) / 2,
                    getHeight() - MARGIN, textPaint);
        }

        // y grid and labels of the main scale, and of the second scale where it has series
        double minY = viewport.getMinY();
        double maxY = viewport.getMaxY();
        int countY = gridLabelRenderer.getNumVerticalLabels();
        for (int i = 0; i < countY; i++) {
            double y = countY == 1 ? minY : minY + (maxY - minY) * i / (countY - 1);
            float py = toPixelY(y, false);
            canvas.drawLine(left, py, right, py, gridPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(formatter.formatLabel(y, false), left - MARGIN, py + TEXT_SIZE / 3, textPaint);
            if (hasSecondScaleSeries()) {
                double y2 = secondScale.getMinY() + (secondScale.getMaxY() - secondScale.getMinY()) * i / Math.max(1, countY - 1);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(secondScale.getLabelFormatter().formatLabel(y2, false), right + MARGIN, py + TEXT_SIZE / 3, textPaint);
            }
        }
        if (gridLabelRenderer.isHighlightZeroLines()) {
            gridPaint.setColor(Color.DKGRAY);
            gridPaint.setStrokeWidth(3);
            if (minY <= 0 && maxY >= 0) {
                canvas.drawLine(left, toPixelY(0, false), right, toPixelY(0, false), gridPaint);
            }
            if (minX <= 0 && maxX >= 0) {
                canvas.drawLine(toPixelX(0), top, toPixelX(0), bottom, gridPaint);
            }
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (Series s : series) {
            s.draw(this, canvas, false);
        }
        if (hasSecondScaleSeries()) {
            for (Series s : secondScale.getSeries()) {
                s.draw(this, canvas, true);
            }
        }
        canvas.restore();

        if (legendRenderer.isVisible()) {
            drawLegend(canvas, textPaint, right, top);
        }
    }

    private void drawLegend(Canvas canvas, Paint textPaint, float right, float top) {
        List<Series> all = new ArrayList<>(series);
        if (hasSecondScaleSeries()) {
            all.addAll(secondScale.getSeries());
        }
        textPaint.setTextAlign(Paint.Align.RIGHT);
        Paint swatch = new Paint();
        float y = top + TEXT_SIZE;
        for (Series s : all) {
            if (s.getTitle() == null) {
                continue;
            }
            float width = textPaint.measureText(s.getTitle());
            swatch.setColor(s.getColor());
            canvas.drawRect(right - width - MARGIN - TEXT_SIZE, y - TEXT_SIZE * 0.8f, right - width - MARGIN, y, swatch);
            canvas.drawText(s.getTitle(), right - MARGIN / 2, y, textPaint);
            y += TEXT_SIZE + MARGIN / 2;
        }
    }

    /**
     * On lifting the finger, the point nearest to it over all series of both scales is handed to
     * its series' tap listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        Series nearestSeries = null;
        DataPointInterface nearestPoint = null;
        double nearestDistance = Double.MAX_VALUE;
        List<Series> all = new ArrayList<>(series);
        int mainCount = all.size();
        if (secondScale != null) {
            all.addAll(secondScale.getSeries());
        }
        for (int i = 0; i < all.size(); i++) {
            Series s = all.get(i);
            Iterator<DataPointInterface> values = s.getValues(viewport.getMinX(), viewport.getMaxX());
            while (values.hasNext()) {
                DataPointInterface point = values.next();
                double dx = toPixelX(point.getX()) - event.getX();
                double dy = toPixelY(point.getY(), i >= mainCount) - event.getY();
                double distance = dx * dx + dy * dy;
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestSeries = s;
                    nearestPoint = point;
                }
            }
        }
        if (nearestSeries != null) {
            nearestSeries.onTap(nearestPoint);
        }
        performClick();
        return true;
    }
}
