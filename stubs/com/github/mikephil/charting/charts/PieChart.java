// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Draws the entries of the data set as slices sized by their share of the total, from the rotation
 * angle clockwise, slice i in colour i, with a hole in the middle if enabled.
 */
public class PieChart extends PieRadarChartBase<PieData> {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mDrawAngles = new float[0];
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private float mHoleRadiusPercent = 50f;
    private float mTransparentCircleRadiusPercent = 55f;
    private int mTransparentCircleAlpha = 100;
    private boolean mDrawEntryLabels = true;
    private boolean mUsePercentValues;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Recomputes the slice angles from the entries. */
    @Override
    public void notifyDataSetChanged() {
        IPieDataSet set = mData == null ? null : mData.getDataSet();
        int count = set == null ? 0 : set.getEntryCount();
        float total = 0f;
        for (int i = 0; i < count; i++) {
            total += Math.abs(set.getEntryForIndex(i).getY());
        }
        mDrawAngles = new float[count];
        for (int i = 0; i < count; i++) {
            mDrawAngles[i] = total == 0f ? 0f : Math.abs(set.getEntryForIndex(i).getY()) / total * 360f;
        }
    }

    @Override
    public int getIndexForAngle(float angle) {
        float chartAngle = toChartAngle(angle);
        float end = 0f;
        for (int i = 0; i < mDrawAngles.length; i++) {
            end += mDrawAngles[i];
            if (end > chartAngle) {
                return i;
            }
        }
        return -1;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        IPieDataSet set = mData.getDataSet();
        MPPointF center = getCenterOffsets();
        float radius = getRadius();
        RectF oval = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        float angle = getRotationAngle();
        // Only the slices and the hole are drawn here, so entry labels, percent values and the
        // transparent circle set through their setters never appear, while MPAndroidChart draws
        // all three.
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mDrawAngles.length; i++) {
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, mDrawAngles[i], true, mPaint);
            angle += mDrawAngles[i];
        }
        if (mDrawHole) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(center.x, center.y, radius * mHoleRadiusPercent / 100f, mPaint);
        }
        drawMarkers(canvas);
        drawLegend(canvas);
    }
}
