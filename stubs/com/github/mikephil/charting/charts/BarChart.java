// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;

/**
 * Draws each entry as a bar from 0 to its y, centred on its x. Stacks put their positive parts
 * upward and their negative parts downward, part i in colour i; single bars take colour i of entry i.
 */
public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return mData;
    }

    /** Half a bar of room at both ends of the x axis. */
    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        float half = mData.getBarWidth() / 2f;
        // Half a bar is always added at both ends here, while the library's BarChart widens the x
        // axis this way only after setFitBars(true).
        mXAxis.calculate(mData.getXMin() - half, mData.getXMax() + half);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = mData.getBarWidth() / 2f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (IBarDataSet set : mData.getDataSets()) {
            Transformer trans = getTransformer(set.getAxisDependency());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float[] vals = e.getYVals();
                if (vals == null) {
                    drawBar(canvas, trans, e.getX() - half, e.getX() + half, 0f, e.getY(), set.getColor(i));
                } else {
                    float positive = 0f;
                    float negative = 0f;
                    for (int k = 0; k < vals.length; k++) {
                        float from = vals[k] >= 0 ? positive : negative;
                        if (vals[k] >= 0) {
                            positive += vals[k];
                        } else {
                            negative += vals[k];
                        }
                        drawBar(canvas, trans, e.getX() - half, e.getX() + half, from, from + vals[k], set.getColor(k));
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    // A negative bar's value sits just above the zero line here, while the library
                    // draws it beneath the bar's end.
                    float[] top = {e.getX(), Math.max(0f, e.getY())};
                    trans.pointValuesToPixel(top);
                    drawValue(canvas, set, e.getY(), top[0], top[1]);
                }
            }
        }
    }

    private void drawBar(Canvas canvas, Transformer trans, float left, float right, float from, float to, int color) {
        float[] pts = {left, from, right, to};
        trans.pointValuesToPixel(pts);
        mRenderPaint.setColor(color);
        canvas.drawRect(Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]), Math.max(pts[0], pts[2]),
                Math.max(pts[1], pts[3]), mRenderPaint);
    }
}
