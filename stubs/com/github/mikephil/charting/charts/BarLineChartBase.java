// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/**
 * A chart with an x axis and a left and right y axis. The viewport is the touch matrix of the
 * ViewPortHandler: its x scale is the zoom, its x translation the scrolled position. A tap
 * highlights the nearest entry; a drag scrolls a zoomed chart, else highlights while dragging.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {
    protected final YAxis mAxisLeft = new YAxis(AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(AxisDependency.RIGHT);
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected final YAxisRenderer mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
    protected final YAxisRenderer mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
    protected final XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both flags are stored but never read, since this stub has no pinch or double-tap zoom; the
     * library's touch handling zooms by pinch when scaling is enabled.
     */
    private boolean mScaleEnabled = true;
    private boolean mPinchZoomEnabled;
    private boolean mHighlightPerDragEnabled = true;
    /** x to move to once the chart has a size. */
    private float mPendingMoveX = Float.NaN;
    private float mTouchStartX;
    private float mLastTouchX;
    private boolean mDragging;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(AxisDependency axis) {
        return axis == AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(AxisDependency axis) {
        return axis == AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    /** Limits the zoom so that at least this x range stays visible. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mViewPortHandler.setMaxScaleX(mXAxis.mAxisRange / minXRange);
    }

    /** Limits zooming out so that at most this x range is visible. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mViewPortHandler.setMinScaleX(mXAxis.mAxisRange / maxXRange);
    }

    private float matrixValue(int index) {
        float[] values = new float[9];
        mViewPortHandler.getMatrix().getValues(values);
        return values[index];
    }

    public float getLowestVisibleX() {
        float width = mViewPortHandler.getContentWidth();
        float fraction = width > 0 ? -matrixValue(Matrix.MTRANS_X) / (width * getScaleX()) : 0f;
        return Math.max(mXAxis.mAxisMinimum, mXAxis.mAxisMinimum + fraction * mXAxis.mAxisRange);
    }

    public float getHighestVisibleX() {
        return Math.min(mXAxis.mAxisMaximum, getLowestVisibleX() + mXAxis.mAxisRange / getScaleX());
    }

    public float getVisibleXRange() {
        return Math.abs(getHighestVisibleX() - getLowestVisibleX());
    }

    /** The x zoom factor (1: all data visible). */
    @Override
    public float getScaleX() {
        return mViewPortHandler.getScaleX();
    }

    /** Scrolls so that xValue is at the left edge (as far as the data allows). */
    public void moveViewToX(float xValue) {
        float width = mViewPortHandler.getContentWidth();
        if (width <= 0) {
            mPendingMoveX = xValue;
            return;
        }
        float range = mXAxis.mAxisRange;
        Matrix matrix = new Matrix(mViewPortHandler.getMatrix());
        float[] values = new float[9];
        matrix.getValues(values);
        values[Matrix.MTRANS_X] = range > 0 ? -(xValue - mXAxis.mAxisMinimum) / range * width * values[Matrix.MSCALE_X] : 0f;
        matrix.setValues(values);
        mViewPortHandler.applyMatrix(matrix, this, true);
    }

    /** Multiplies the current zoom by the factors, around the content centre. */
    public void zoomToCenter(float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        mViewPortHandler.getZoomMatrix(scaleX, scaleY, mViewPortHandler.getContentWidth() / 2f,
                -mViewPortHandler.getContentHeight() / 2f, matrix);
        mViewPortHandler.applyMatrix(matrix, this, false);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        calcMinMax();
        calculateOffsets();
    }

    protected void calcMinMax() {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(AxisDependency.LEFT), mData.getYMax(AxisDependency.LEFT));
        mAxisRight.calculate(mData.getYMin(AxisDependency.RIGHT), mData.getYMax(AxisDependency.RIGHT));
    }

    /** Computes the y labels, then insets the content box by them, the x labels on top and the legend below. */
    protected void calculateOffsets() {
        mAxisRendererLeft.computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum);
        mAxisRendererRight.computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum);
        float pad = Utils.convertDpToPixel(5f);
        float top = pad + mExtraTopOffset;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            top += mXAxis.getTextSize() + pad;
        }
        mViewPortHandler.setContentRect(pad + labelWidth(mAxisLeft), top, pad + labelWidth(mAxisRight),
                pad + getLegendHeight());
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mValuePaint.setTextSize(axis.getTextSize());
        mValuePaint.setTypeface(axis.getTypeface());
        float width = 0f;
        for (int i = 0; i < axis.mEntryCount; i++) {
            width = Math.max(width, mValuePaint.measureText(axis.getFormattedLabel(i)));
        }
        return Utils.convertDpToPixel(5f) + width;
    }

    private void prepareTransformers() {
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateOffsets();
        if (!Float.isNaN(mPendingMoveX)) {
            float x = mPendingMoveX;
            mPendingMoveX = Float.NaN;
            moveViewToX(x);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        // Grid lines, axis lines and the description are never drawn in this stub, though the
        // library draws them by default.
        calculateOffsets();
        prepareTransformers();
        mXAxisRenderer.computeAxis(getLowestVisibleX(), getHighestVisibleX());
        int saveId = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        drawData(canvas);
        canvas.restoreToCount(saveId);
        if (mAxisLeft.isEnabled()) {
            mAxisRendererLeft.renderLimitLines(canvas);
        }
        if (mAxisRight.isEnabled()) {
            mAxisRendererRight.renderLimitLines(canvas);
        }
        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);
        drawMarkers(canvas);
        drawLegend(canvas);
    }

    /** Draws the data sets inside the (clipped) content box. */
    protected abstract void drawData(Canvas canvas);

    /** Draws a value's text centred above a pixel, in the data set's value style. */
    protected void drawValue(Canvas canvas, IDataSet<?> set, float value, float x, float y) {
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(set.getValueTextSize());
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(set.getValueFormatter().getFormattedValue(value), x, y - Utils.convertDpToPixel(4f), mValuePaint);
    }

    /** Among the entries nearest in x of each data set, the one nearest to the pixel. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        prepareTransformers();
        Highlight best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            Entry e = set.getEntryForXValue(trans.getValuesByTouchPoint(x, y).x, Float.NaN);
            if (e == null) {
                continue;
            }
            float[] pts = {e.getX(), e.getY()};
            trans.pointValuesToPixel(pts);
            double distance = Math.hypot(pts[0] - x, pts[1] - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(e.getX(), e.getY(), i);
            }
        }
        return best;
    }

    @Override
    protected float[] getMarkerPosition(Highlight high) {
        IDataSet<? extends Entry> set = mData.getDataSetByIndex(high.getDataSetIndex());
        if (set == null) {
            return null;
        }
        prepareTransformers();
        float[] pts = {high.getX(), high.getY()};
        getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
        return pts;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mLastTouchX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getX() - mTouchStartX) > Utils.convertDpToPixel(8f)) {
                    mDragging = true;
                    disableScroll();
                }
                if (mDragging && getScaleX() > 1f) {
                    Matrix matrix = new Matrix(mViewPortHandler.getMatrix());
                    matrix.postTranslate(event.getX() - mLastTouchX, 0f);
                    mViewPortHandler.applyMatrix(matrix, this, true);
                } else if (mDragging && mHighlightPerDragEnabled) {
                    highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()));
                }
                mLastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging && isHighlightPerTapEnabled()) {
                    highlightValue(getHighlightByTouchPoint(event.getX(), event.getY()));
                }
                enableScroll();
                break;
            case MotionEvent.ACTION_CANCEL:
                enableScroll();
                break;
            default:
                break;
        }
        return true;
    }
}
