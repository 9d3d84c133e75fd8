package app.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Path;

import com.github.mikephil.charting.charts.RadarChart;

import java.util.List;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.YAxisRenderer;

public class RadarYAxisRenderer extends YAxisRenderer {

    private RadarChart chart;
    private Path path = new Path();

    public RadarYAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, RadarChart chart) {
        super(viewPortHandler, yAxis, null);
        this.chart = chart;
    }

    // computes the axis entries, decimals and range for the given value range
    @Override
    protected void computeAxisValues(float min, float max) {

        // A zero label count, a range of zero or an infinite range leaves no entries and returns
        // before any interval is computed.
        int labelCount = mAxis.getLabelCount ( );
        double range = Math.abs ( max - min );

        if (labelCount == 0 || range <= 0 || Double.isInfinite ( range )) {
            mAxis.mEntries = new float[0];
            mAxis.mCenteredEntries = new float[0];
            mAxis.mEntryCount = 0;
            return;
        }

        // Find out how much spacing (in y value space) between axis values
        double rawInterval = range / labelCount;
        // The raw interval spreads the range evenly over the label count, e.g. a range of 100 with
        // 5 labels gives 20, before Utils.roundToNextSignificant adjusts it.
        double interval = Utils.roundToNextSignificant ( rawInterval );


        // If granularity is enabled, then do not allow the interval to go below specified granularity.
        // This is used to avoid repeated values when rounding values for display.
        if (mAxis.isGranularityEnabled ( )) {
            interval = interval < mAxis.getGranularity ( ) ? mAxis.getGranularity ( ) : interval;
        }

        // Normalize interval
        double intervalMagnitude = Utils.roundToNextSignificant ( Math.pow ( 10, (int) Math.log10 ( interval ) ) );
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        // A leading digit above 5 replaces the interval with ten times the magnitude, e.g. 70
        // becomes 100 when the magnitude is 10.
        if (intervalSigDigit > 5) {
            // Use one order of magnitude higher, to avoid intervals like 0.9 or
            // 90
            interval = Math.floor ( 10 * intervalMagnitude );
        }

        boolean centeringEnabled = mAxis.isCenterAxisLabelsEnabled ( );
        int n = centeringEnabled ? 1 : 0;

        // force label count
        if (mAxis.isForceLabelsEnabled ( )) {

            // Forced entries include both ends, e.g. min 0, max 100 and 5 labels give a step of 25
            // and entries 0, 25, 50, 75, 100.
            float step = (float) range / (float) (labelCount - 1);
            mAxis.mEntryCount = labelCount;

            // The arrays only grow, so they can be longer than n and only the first n slots are
            // filled.
            if (mAxis.mEntries.length < labelCount) {
                // Ensure stops contains at least numStops elements.
                mAxis.mEntries = new float[labelCount];
            }

            float v = min;

            for (int i = 0; i < labelCount; i++) {
                mAxis.mEntries[i] = v;
                v += step;
            }

            n = labelCount;

            // no forced count
        } else {

            // Rounding min up to a whole interval makes the first entry a multiple of the
            // interval, e.g. min 3 with interval 20 gives 20; centering starts one interval lower.
            double first = interval == 0.0 ? 0.0 : Math.ceil ( min / interval ) * interval;
            if (centeringEnabled) {
                first -= interval;
            }

            double last = interval == 0.0 ? 0.0 : Utils.nextUp ( Math.floor ( max / interval ) * interval );

            double f;

            // With a zero interval f would never pass last, so the counting loop is skipped.
            if (interval != 0.0) {
                for (f = first; f <= last; f += interval) {
                    ++n;
                }
            }

            // One extra entry is added, so the filled values run one interval past last.
            n++;
            mAxis.mEntryCount = n;

            if (mAxis.mEntries.length < n) {
                // Ensure stops contains at least numStops elements.
                mAxis.mEntries = new float[n];
            }

            int i;
            for (f = first, i = 0; i < n; f += interval, ++i) {

                if (f == 0.0) // Fix for negative zero case (Where value == -0.0,
                    // and 0.0 == -0.0)
                    f = 0.0;

                mAxis.mEntries[i] = (float) f;
            }
        }

        // set decimals
        if (interval < 1) {
            // Fractional intervals get enough decimals to show their first digit, e.g. 0.05 gives
            // ceil(1.30) = 2.
            mAxis.mDecimals = (int) Math.ceil ( -Math.log10 ( interval ) );
        } else {
            mAxis.mDecimals = 0;
        }

        if (centeringEnabled) {

            if (mAxis.mCenteredEntries.length < n) {
                mAxis.mCenteredEntries = new float[n];
            }

            // Centered values sit halfway between neighbours, using the gap between the first two
            // entries.
            float offset = (mAxis.mEntries[1] - mAxis.mEntries[0]) / 2f;

            for (int i = 0; i < n; i++) {
                mAxis.mCenteredEntries[i] = mAxis.mEntries[i] + offset;
            }
        }

        // These are read from the computed entries, not from min and max, so they follow the
        // rounding above.
        mAxis.mAxisMinimum = mAxis.mEntries[0];
        mAxis.mAxisMaximum = mAxis.mEntries[n - 1];
        mAxis.mAxisRange = Math.abs ( mAxis.mAxisMaximum - mAxis.mAxisMinimum );

    }

    @Override
    public void renderAxisLabels(Canvas c) {

        if (!mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled())
            return;

        mAxisLabelPaint.setTypeface(mYAxis.getTypeface());
        mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
        mAxisLabelPaint.setColor(mYAxis.getTextColor());

        MPPointF center = chart.getCenterOffsets();
        MPPointF pOut = MPPointF.getInstance(0,0);
        float factor = chart.getFactor();

        // The flags decide whether the first and last entries get labels.
        int from = mYAxis.isDrawBottomYLabelEntryEnabled() ? 0 : 1;
        int to = mYAxis.isDrawTopYLabelEntryEnabled()
                ? mYAxis.mEntryCount
                : (mYAxis.mEntryCount - 1);

        // draw
        for (int j = from; j < to; j++) {

            // The radius grows from mAxisMinimum, scaled by the chart factor, and the point lies along the
            // rotation angle.
            float r = (mYAxis.mEntries[j] - mYAxis.mAxisMinimum) * factor;
            Utils.getPosition(center, r, chart.getRotationAngle(), pOut);

            String label = mYAxis.getFormattedLabel(j);
            // Labels are drawn 10 px to the right of the computed point.
            c.drawText(label, pOut.x + 10f, pOut.y, mAxisLabelPaint);
        }
        MPPointF.recycleInstance(center);
        MPPointF.recycleInstance(pOut);
    }

    @Override
    public void renderLimitLines(Canvas c) {

        List<LimitLine> limitLines = mYAxis.getLimitLines();

        // A null list draws nothing; entries for which l.isEnabled() is false are skipped below.
        if (limitLines == null)
            return;

        float sliceangle = chart.getSliceAngle();

        // calculate the factor that is needed for transforming the value to
        // pixels
        float factor = chart.getFactor();

        MPPointF center = chart.getCenterOffsets();
        MPPointF pOut = MPPointF.getInstance(0,0);
        for (int i = 0, k = limitLines.size(); i < k; i++) {

            LimitLine l = limitLines.get(i);

            if (!l.isEnabled())
                continue;

            mLimitLinePaint.setColor(l.getLineColor());
            mLimitLinePaint.setPathEffect(l.getDashPathEffect());
            mLimitLinePaint.setStrokeWidth(l.getLineWidth());

            // Limit line radii are measured from the chart's y minimum, not from the axis entries.
            float r = (l.getLimit() - chart.getYChartMin()) * factor;

            // The single Path field is reused for every limit line and reset so earlier outlines
            // do not carry over.
            Path limitPath = path;
            limitPath.reset();

            // One vertex per step of the slice angle, offset by the rotation angle; closing joins
            // the last vertex back to the first.
            for (int j = 0, count = chart.getData().getMaxEntryCountSet().getEntryCount(); j < count; j++) {

                float angle = (j * sliceangle + chart.getRotationAngle());

                Utils.getPosition(center, r, angle, pOut);

                if (j == 0)
                    limitPath.moveTo(pOut.x, pOut.y);
                else
                    limitPath.lineTo(pOut.x, pOut.y);
            }
            limitPath.close();

            c.drawPath(limitPath, mLimitLinePaint);
        }
        MPPointF.recycleInstance(center);
        MPPointF.recycleInstance(pOut);
    }
}
