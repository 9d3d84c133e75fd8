// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import app.chart.touch.RotationTouchListener;

/**
 * A round chart turned by its rotation angle (degrees, clockwise from 3 o'clock). Touches go to
 * the app's copy of the rotation touch listener, app.chart.touch.RotationTouchListener.
 */
public abstract class PieRadarChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    private float mRawRotationAngle = 270f;
    private float mRotationAngle = 270f;
    /**
     * This is always true here and has no setter, while MPAndroidChart's setRotationEnabled can
     * switch touch rotation off.
     */
    private final boolean mRotateEnabled = true;
    protected final RotationTouchListener mChartTouchListener = new RotationTouchListener(this);

    public PieRadarChartBase(Context context) {
        super(context);
    }

    public PieRadarChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationAngle(float angle) {
        mRawRotationAngle = angle;
        mRotationAngle = (angle % 360f + 360f) % 360f;
        invalidate();
    }

    /** The rotation within 0..360. */
    public float getRotationAngle() {
        return mRotationAngle;
    }

    /** The rotation as last set, not reduced to 0..360. */
    public float getRawRotationAngle() {
        return mRawRotationAngle;
    }

    public boolean isRotationEnabled() {
        return mRotateEnabled;
    }

    /** No animation: the chart turns to toAngle at once. */
    public void spin(int durationMillis, float fromAngle, float toAngle, Easing.EasingFunction easing) {
        setRotationAngle(toAngle);
    }

    /** Half the smaller side of the content box. */
    public float getRadius() {
        RectF content = mViewPortHandler.getContentRect();
        return Math.min(content.width(), content.height()) / 2f;
    }

    /** Angle of the point seen from the centre, 0..360 clockwise from 3 o'clock. */
    public float getAngleForPoint(float x, float y) {
        MPPointF center = getCenterOffsets();
        float angle = (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
        return angle < 0 ? angle + 360f : angle;
    }

    /** Index of the entry drawn at the given angle, -1 if none. */
    public abstract int getIndexForAngle(float angle);

    /** The angle measured from the rotation angle, within 0..360. */
    protected float toChartAngle(float angle) {
        return ((angle - mRotationAngle) % 360f + 360f) % 360f;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        MPPointF center = getCenterOffsets();
        if (mData == null || Math.hypot(x - center.x, y - center.y) > getRadius()) {
            return null;
        }
        int index = getIndexForAngle(getAngleForPoint(x, y));
        // This always uses the first data set here, while for a radar chart MPAndroidChart picks
        // the set whose value lies nearest the touch.
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(0);
        if (set == null || index < 0 || index >= set.getEntryCount()) {
            return null;
        }
        return new Highlight(index, set.getEntryForIndex(index).getY(), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mChartTouchListener.onTouch(this, event);
    }

    @Override
    public void computeScroll() {
        mChartTouchListener.decelerate();
    }
}
