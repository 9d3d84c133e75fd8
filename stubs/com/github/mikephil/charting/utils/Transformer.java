// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/** Maps values of one y axis (and the x axis) to pixels of the content box, through the touch matrix. */
public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private final Matrix mValueToPixel = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        RectF content = mViewPortHandler.getContentRect();
        // A zero range gives scale 1 here, while MPAndroidChart turns the infinite scale into 0.
        float scaleX = deltaX == 0 ? 1f : content.width() / deltaX;
        float scaleY = deltaY == 0 ? 1f : content.height() / deltaY;
        mValueToPixel.setTranslate(-xChartMin, -yChartMin);
        mValueToPixel.postScale(scaleX, -scaleY);
        mValueToPixel.postConcat(mViewPortHandler.getMatrix());
        mValueToPixel.postTranslate(content.left, content.bottom);
    }

    /** Converts x/y value pairs in place to pixels. */
    public void pointValuesToPixel(float[] pts) {
        mValueToPixel.mapPoints(pts);
    }

    /**
     * Returns an MPPointF here, where MPAndroidChart returns a double-precision MPPointD.
     */
    public MPPointF getValuesByTouchPoint(float x, float y) {
        float[] pts = {x, y};
        Matrix inverse = new Matrix();
        if (mValueToPixel.invert(inverse)) {
            inverse.mapPoints(pts);
        }
        return MPPointF.getInstance(pts[0], pts[1]);
    }
}
