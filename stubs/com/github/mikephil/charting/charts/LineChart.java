// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

/** Draws each data set as straight lines between its points, filled down to the fill line if set. */
public class LineChart extends BarLineChartBase<LineData> implements LineDataProvider {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    @Override
    protected void drawData(Canvas canvas) {
        // Every circle has a fixed 4 dp radius here, while MPAndroidChart takes each set's own
        // circle radius.
        float radius = Utils.convertDpToPixel(4f);
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            Transformer trans = getTransformer(set.getAxisDependency());
            float[] pts = new float[count * 2];
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                pts[2 * i] = e.getX();
                pts[2 * i + 1] = e.getY();
            }
            trans.pointValuesToPixel(pts);
            // The points are always joined by straight segments, and the set's line mode (cubic,
            // stepped) is ignored here, unlike MPAndroidChart.
            Path line = new Path();
            line.moveTo(pts[0], pts[1]);
            for (int i = 1; i < count; i++) {
                line.lineTo(pts[2 * i], pts[2 * i + 1]);
            }
            Drawable fill = set.getFillDrawable();
            // Nothing is filled when the set has no drawable here, while MPAndroidChart then fills
            // with the set's fill colour and alpha.
            if (set.isDrawFilledEnabled() && fill != null) {
                float[] fillPts = {0f, set.getFillFormatter().getFillLinePosition(set, this)};
                trans.pointValuesToPixel(fillPts);
                Path area = new Path(line);
                area.lineTo(pts[2 * count - 2], fillPts[1]);
                area.lineTo(pts[0], fillPts[1]);
                area.close();
                int saveId = canvas.save();
                canvas.clipPath(area);
                fill.setBounds((int) pts[0], (int) mViewPortHandler.getTop(), (int) pts[2 * count - 2],
                        (int) Math.max(fillPts[1], mViewPortHandler.getBottom()));
                fill.draw(canvas);
                canvas.restoreToCount(saveId);
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(set.getLineWidth());
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(line, mRenderPaint);
            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < count; i++) {
                if (set.isDrawCirclesEnabled()) {
                    // Circles take the line colour here, while MPAndroidChart uses the set's
                    // circle colours.
                    mRenderPaint.setColor(set.getColor());
                    canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius, mRenderPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mRenderPaint.setColor(Color.WHITE);
                        canvas.drawCircle(pts[2 * i], pts[2 * i + 1], radius / 2f, mRenderPaint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    drawValue(canvas, set, set.getEntryForIndex(i).getY(), pts[2 * i], pts[2 * i + 1]);
                }
            }
        }
    }
}
