package app.chart.renderer;

import android.graphics.Canvas;
import android.graphics.Path;

import com.github.mikephil.charting.charts.RadarChart;

import java.util.List;

public class RadarYAxisRenderer extends p_2 {

    private RadarChart chart;
    private Path path = new Path();

    public RadarYAxisRenderer(m1.j_2 viewPortHandler, c1.j_2 yAxis, RadarChart chart) {
        super(viewPortHandler, yAxis, null);
        this.chart = chart;
    }

    // computes the axis entries, decimals and range for the given value range
    @Override
    protected void b(float min, float max) {

        // A zero label count, a range of zero or an infinite range leaves no entries and returns
        // before any interval is computed.
        int labelCount = b.w ( );
        double range = Math.abs ( max - min );

        if (labelCount == 0 || range <= 0 || Double.isInfinite ( range )) {
            b.l = new float[0];
            b.m = new float[0];
            b.n = 0;
            return;
        }

        // Find out how much spacing (in y value space) between axis values
        double rawInterval = range / labelCount;
        // The raw interval spreads the range evenly over the label count, e.g. a range of 100 with
        // 5 labels gives 20, before m1.i_2.y adjusts it.
        double interval = m1.i_2.y ( rawInterval );


        // If granularity is enabled, then do not allow the interval to go below specified granularity.
        // This is used to avoid repeated values when rounding values for display.
        if (b.H ( )) {
            interval = interval < b.s ( ) ? b.s ( ) : interval;
        }

        // Normalize interval
        double intervalMagnitude = m1.i_2.y ( Math.pow ( 10, (int) Math.log10 ( interval ) ) );
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        // A leading digit above 5 replaces the interval with ten times the magnitude, e.g. 70
        // becomes 100 when the magnitude is 10.
        if (intervalSigDigit > 5) {
            // Use one order of magnitude higher, to avoid intervals like 0.9 or
            // 90
            interval = Math.floor ( 10 * intervalMagnitude );
        }

        boolean centeringEnabled = b.A ( );
        int n = centeringEnabled ? 1 : 0;

        // force label count
        if (b.G ( )) {

            // Forced entries include both ends, e.g. min 0, max 100 and 5 labels give a step of 25
            // and entries 0, 25, 50, 75, 100.
            float step = (float) range / (float) (labelCount - 1);
            b.n = labelCount;

            // The arrays only grow, so they can be longer than n and only the first n slots are
            // filled.
            if (b.l.length < labelCount) {
                // Ensure stops contains at least numStops elements.
                b.l = new float[labelCount];
            }

            float v = min;

            for (int i = 0; i < labelCount; i++) {
                b.l[i] = v;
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

            double last = interval == 0.0 ? 0.0 : m1.i_2.w ( Math.floor ( max / interval ) * interval );

            double f;

            // With a zero interval f would never pass last, so the counting loop is skipped.
            if (interval != 0.0) {
                for (f = first; f <= last; f += interval) {
                    ++n;
                }
            }

            // One extra entry is added, so the filled values run one interval past last.
            n++;
            b.n = n;

            if (b.l.length < n) {
                // Ensure stops contains at least numStops elements.
                b.l = new float[n];
            }

            int i;
            for (f = first, i = 0; i < n; f += interval, ++i) {

                if (f == 0.0) // Fix for negative zero case (Where value == -0.0,
                    // and 0.0 == -0.0)
                    f = 0.0;

                b.l[i] = (float) f;
            }
        }

        // set decimals
        if (interval < 1) {
            // Fractional intervals get enough decimals to show their first digit, e.g. 0.05 gives
            // ceil(1.30) = 2.
            b.o = (int) Math.ceil ( -Math.log10 ( interval ) );
        } else {
            b.o = 0;
        }

        if (centeringEnabled) {

            if (b.m.length < n) {
                b.m = new float[n];
            }

            // Centered values sit halfway between neighbours, using the gap between the first two
            // entries.
            float offset = (b.l[1] - b.l[0]) / 2f;

            for (int i = 0; i < n; i++) {
                b.m[i] = b.l[i] + offset;
            }
        }

        // These are read from the computed entries, not from min and max, so they follow the
        // rounding above.
        b.H = b.l[0];
        b.G = b.l[n - 1];
        b.I = Math.abs ( b.G - b.H );

    }

    @Override
    public void i(Canvas c) {

        if (!h.f() || !h.E())
            return;

        e.setTypeface(h.c());
        e.setTextSize(h.b());
        e.setColor(h.a());

        m1.e_2 center = chart.getCenterOffsets();
        m1.e_2 pOut = m1.e_2.c(0,0);
        float factor = chart.getFactor();

        // The flags decide whether the first and last entries get labels.
        int from = h.b0() ? 0 : 1;
        int to = h.c0()
                ? h.n
                : (h.n - 1);

        // draw
        for (int j = from; j < to; j++) {

            // The radius grows from h.H, scaled by the chart factor, and the point lies along the
            // rotation angle.
            float r = (h.l[j] - h.H) * factor;
            m1.i_2.r(center, r, chart.getRotationAngle(), pOut);

            String label = h.r(j);
            // Labels are drawn 10 px to the right of the computed point.
            c.drawText(label, pOut.d + 10f, pOut.e, e);
        }
        m1.e_2.f(center);
        m1.e_2.f(pOut);
    }

    @Override
    public void l(Canvas c) {

        List<c1.g_2> limitLines = h.x();

        // A null list draws nothing; entries for which l.f() is false are skipped below.
        if (limitLines == null)
            return;

        float sliceangle = chart.getSliceAngle();

        // calculate the factor that is needed for transforming the value to
        // pixels
        float factor = chart.getFactor();

        m1.e_2 center = chart.getCenterOffsets();
        m1.e_2 pOut = m1.e_2.c(0,0);
        for (int i = 0, k = limitLines.size(); i < k; i++) {

            c1.g_2 l = limitLines.get(i);

            if (!l.f())
                continue;

            g.setColor(l.o());
            g.setPathEffect(l.k());
            g.setStrokeWidth(l.p());

            // Limit line radii are measured from the chart's y minimum, not from the axis entries.
            float r = (l.n() - chart.getYChartMin()) * factor;

            // The single Path field is reused for every limit line and reset so earlier outlines
            // do not carry over.
            Path limitPath = path;
            limitPath.reset();

            // One vertex per step of the slice angle, offset by the rotation angle; closing joins
            // the last vertex back to the first.
            for (int j = 0, count = chart.getData().n().V(); j < count; j++) {

                float angle = (j * sliceangle + chart.getRotationAngle());

                m1.i_2.r(center, r, angle, pOut);

                if (j == 0)
                    limitPath.moveTo(pOut.d, pOut.e);
                else
                    limitPath.lineTo(pOut.d, pOut.e);
            }
            limitPath.close();

            c.drawPath(limitPath, g);
        }
        m1.e_2.f(center);
        m1.e_2.f(pOut);
    }
}
