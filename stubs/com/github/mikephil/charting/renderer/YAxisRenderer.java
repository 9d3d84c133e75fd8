// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a y axis' labels beside the content box and its limit lines across it. */
public class YAxisRenderer extends AxisRenderer {
    protected YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans, yAxis);
        mYAxis = yAxis;
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
            return;
        }
        prepareLabelPaint();
        float pad = Utils.convertDpToPixel(4f);
        boolean left = mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mAxisLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Labels always sit 4 dp outside the content box here, whereas MPAndroidChart also honours
        // the axis' label position (inside or outside) and x offset.
        float x = left ? mViewPortHandler.getLeft() - pad : mViewPortHandler.getRight() + pad;
        int from = mYAxis.isDrawBottomYLabelEntryEnabled() ? 0 : 1;
        int to = mYAxis.isDrawTopYLabelEntryEnabled() ? mYAxis.mEntryCount : mYAxis.mEntryCount - 1;
        float[] pts = new float[2];
        for (int i = from; i < to; i++) {
            pts[0] = 0f;
            pts[1] = mYAxis.mEntries[i];
            mTrans.pointValuesToPixel(pts);
            c.drawText(mYAxis.getFormattedLabel(i), x, pts[1] + mYAxis.getTextSize() / 3f, mAxisLabelPaint);
        }
    }

    public void renderLimitLines(Canvas c) {
        float pad = Utils.convertDpToPixel(4f);
        float[] pts = new float[2];
        for (LimitLine line : mYAxis.getLimitLines()) {
            if (!line.isEnabled()) {
                continue;
            }
            pts[0] = 0f;
            pts[1] = line.getLimit();
            mTrans.pointValuesToPixel(pts);
            mLimitLinePaint.setStyle(Paint.Style.STROKE);
            mLimitLinePaint.setColor(line.getLineColor());
            mLimitLinePaint.setStrokeWidth(line.getLineWidth());
            mLimitLinePaint.setPathEffect(line.getDashPathEffect());
            c.drawLine(mViewPortHandler.getLeft(), pts[1], mViewPortHandler.getRight(), pts[1], mLimitLinePaint);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                mLimitLinePaint.setStyle(Paint.Style.FILL);
                mLimitLinePaint.setPathEffect(null);
                mLimitLinePaint.setColor(line.getTextColor());
                mLimitLinePaint.setTextSize(line.getTextSize());
                // The label always sits above the line's right end, 4 dp in, whereas
                // MPAndroidChart places it by the line's label position and offsets.
                mLimitLinePaint.setTextAlign(Paint.Align.RIGHT);
                c.drawText(line.getLabel(), mViewPortHandler.getRight() - pad, pts[1] - pad, mLimitLinePaint);
            }
        }
    }
}
