// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A chart view: its data, x axis, legend, description, marker and highlights. Without data it
 * draws the no-data text. Nothing is animated.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {
    /** getPaint(PAINT_INFO) is the paint of the no-data text. */
    public static final int PAINT_INFO = 7;

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final Legend mLegend = new Legend();
    /**
     * Kept only so it can be configured: nothing in this stub draws it, while the library draws an
     * enabled description at the chart's bottom right.
     */
    protected final Description mDescription = new Description();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight[] mIndicesToHighlight;
    protected IMarker mMarker;
    protected boolean mDrawMarkers = true;
    protected float mExtraTopOffset;
    private boolean mHighLightPerTapEnabled = true;
    /**
     * These are fixed at the library's defaults, with no setter here. This stub never keeps
     * scrolling after a drag ends, while the library's touch listener lets a flung chart slow down
     * with this friction.
     */
    private final boolean mDragDecelerationEnabled = true;
    private final float mDragDecelerationFrictionCoef = 0.9f;
    /**
     * Never assigned, so getOnChartGestureListener always gives null here; the library has a
     * setter for it.
     */
    private OnChartGestureListener mGestureListener;
    private String mNoDataText = "No chart data available.";
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
        initPaints();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        setWillNotDraw(false);
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    }

    /** Keeps the data and recomputes the chart from it. */
    public void setData(T data) {
        mData = data;
        if (data != null) {
            notifyDataSetChanged();
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops data and highlights. */
    public void clear() {
        mData = null;
        mIndicesToHighlight = null;
        invalidate();
    }

    /** Recomputes axes and layout from the data's current ranges. */
    public abstract void notifyDataSetChanged();

    /** No animation: the chart is drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public Paint getPaint(int which) {
        // Any other code gives null here, while the library also hands out other paints, such as
        // its description paint.
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mInfoPaint.setColor(color);
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighLightPerTapEnabled;
    }

    /** Offset in dp. */
    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = Utils.convertDpToPixel(offset);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public MPPointF getCenterOffsets() {
        return mViewPortHandler.getCenter();
    }

    public boolean isDragDecelerationEnabled() {
        return mDragDecelerationEnabled;
    }

    public float getDragDecelerationFrictionCoef() {
        return mDragDecelerationFrictionCoef;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Keeps the parents (e.g. a pager) from taking over the touch. */
    public void disableScroll() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    public void enableScroll() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /** The highlight for the entry at a touched pixel, null if none. */
    public abstract Highlight getHighlightByTouchPoint(float x, float y);

    public void highlightValue(Highlight high) {
        highlightValues(high == null ? null : new Highlight[]{high});
    }

    /** null removes all highlights. */
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return mIndicesToHighlight;
    }

    /** Pixel position of a highlight's marker: here the content centre. */
    protected float[] getMarkerPosition(Highlight high) {
        MPPointF center = getCenterOffsets();
        return new float[]{center.x, center.y};
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewPortHandler.setViewSize(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(l, t, r, b);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData == null) {
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
        }
    }

    /** Lets the marker show each highlighted entry that lies inside the content box. */
    protected void drawMarkers(Canvas canvas) {
        if (mMarker == null || !mDrawMarkers || mIndicesToHighlight == null || mData == null) {
            return;
        }
        for (Highlight high : mIndicesToHighlight) {
            Entry e = mData.getEntryForHighlight(high);
            float[] pos = getMarkerPosition(high);
            if (e == null || pos == null || !mViewPortHandler.isInBounds(pos[0], pos[1])) {
                continue;
            }
            mMarker.refreshContent(e, high);
            mMarker.draw(canvas, pos[0], pos[1]);
        }
    }

    protected float getLegendHeight() {
        return mLegend.isEnabled() ? Math.max(mLegend.getTextSize(), mLegend.getFormSize()) + mLegend.getYOffset() : 0f;
    }

    /** One row at the bottom: a square in the entry's colour (unless its form is NONE), then its label. */
    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled()) {
            return;
        }
        float pad = Utils.convertDpToPixel(5f);
        float size = mLegend.getFormSize();
        float x = pad;
        float y = getHeight() - mLegend.getYOffset();
        mLegendPaint.setTextSize(mLegend.getTextSize());
        mLegendPaint.setTypeface(mLegend.getTypeface());
        for (LegendEntry entry : mLegend.getEntries(mData)) {
            // Every form but NONE is drawn as a square in one row at the bottom. The library draws
            // CIRCLE and LINE forms as such and follows the legend's alignment and orientation.
            if (entry.form != Legend.LegendForm.NONE && size > 0) {
                mLegendPaint.setColor(entry.formColor);
                canvas.drawRect(x, y - size, x + size, y, mLegendPaint);
                x += size + pad;
            }
            if (entry.label != null) {
                mLegendPaint.setColor(mLegend.getTextColor());
                canvas.drawText(entry.label, x, y, mLegendPaint);
                x += mLegendPaint.measureText(entry.label) + 2 * pad;
            }
        }
    }
}
