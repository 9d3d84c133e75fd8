// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import app.chart.renderer.RadarYAxisRenderer;

/**
 * Draws each data set as a closed outline: entry j on spoke j, at a distance growing with its y
 * from the y axis minimum. The y axis (labels along the rotation angle, limit lines as rings) is
 * drawn by the app's copy of the radar y axis renderer, app.chart.renderer.RadarYAxisRenderer.
 */
public class RadarChart extends PieRadarChartBase<RadarData> {
    private final YAxis mYAxis = new YAxis(YAxis.AxisDependency.LEFT);
    private final RadarYAxisRenderer mYAxisRenderer = new RadarYAxisRenderer(mViewPortHandler, mYAxis, this);
    private final Paint mWebPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    /** Pixels per y unit. */
    public float getFactor() {
        return mYAxis.mAxisRange == 0f ? 0f : getRadius() / mYAxis.mAxisRange;
    }

    /** Degrees between two spokes. */
    public float getSliceAngle() {
        IDataSet<Entry> set = mData == null ? null : mData.getMaxEntryCountSet();
        return set == null || set.getEntryCount() == 0 ? 0f : 360f / set.getEntryCount();
    }

    public float getYChartMin() {
        return mYAxis.mAxisMinimum;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        mYAxis.calculate(mData.getYMin(YAxis.AxisDependency.LEFT), mData.getYMax(YAxis.AxisDependency.LEFT));
        mYAxisRenderer.computeAxis(mYAxis.mAxisMinimum, mYAxis.mAxisMaximum);
    }

    @Override
    public int getIndexForAngle(float angle) {
        float slice = getSliceAngle();
        if (slice == 0f) {
            return -1;
        }
        return (int) ((toChartAngle(angle) + slice / 2f) / slice) % mData.getMaxEntryCountSet().getEntryCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        MPPointF center = getCenterOffsets();
        MPPointF point = new MPPointF();
        float factor = getFactor();
        float slice = getSliceAngle();
        // Only each set's outline is drawn here, with no web, x axis labels, fill or values, all
        // of which MPAndroidChart's radar chart also draws.
        mWebPaint.setStyle(Paint.Style.STROKE);
        // The width is fixed at 2 dp here, while MPAndroidChart strokes each set with its own line
        // width.
        mWebPaint.setStrokeWidth(Utils.convertDpToPixel(2f));
        for (IDataSet<Entry> set : mData.getDataSets()) {
            Path path = new Path();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Utils.getPosition(center, (set.getEntryForIndex(j).getY() - getYChartMin()) * factor,
                        j * slice + getRotationAngle(), point);
                if (j == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            path.close();
            mWebPaint.setColor(set.getColor());
            canvas.drawPath(path, mWebPaint);
        }
        mYAxisRenderer.renderLimitLines(canvas);
        mYAxisRenderer.renderAxisLabels(canvas);
        drawMarkers(canvas);
        drawLegend(canvas);
    }
}
