// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the x labels centred above the content box. */
public class XAxisRenderer extends AxisRenderer {

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans, xAxis);
    }

    @Override
    public void renderAxisLabels(Canvas c) {
        if (!mAxis.isEnabled() || !mAxis.isDrawLabelsEnabled()) {
            return;
        }
        prepareLabelPaint();
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
        // The gap is fixed at 4 dp and the labels always sit on top, while MPAndroidChart takes
        // both from the axis, namely its y offset and its label position.
        float y = mViewPortHandler.getTop() - Utils.convertDpToPixel(4f);
        float[] pts = new float[2];
        for (int i = 0; i < mAxis.mEntryCount; i++) {
            pts[0] = mAxis.mEntries[i];
            pts[1] = 0f;
            mTrans.pointValuesToPixel(pts);
            if (mViewPortHandler.isInBoundsX(pts[0])) {
                c.drawText(mAxis.getFormattedLabel(i), pts[0], y, mAxisLabelPaint);
            }
        }
    }
}
