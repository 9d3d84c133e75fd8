/*
 * Reorders the stacked values of a Mix bar before the marker shows them, choosing the layout by
 * how many values the bar holds: five, four or two. Any other count passes through as the same
 * array.
 */
package app.chart.fragments;

import android.content.Context;

import app.logging.FileLogger;
import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChart;

import java.util.Arrays;

public class MixChartMarker extends BarChartMarker {

    public MixChartMarker(BaseBarChart chart, Context context, int layoutResource, String unit) {
        super(chart, context, layoutResource, unit);
    }

    @Override
    protected float[] accumulateValues(float[] values) {
        FileLogger.verbose("MixChartMarker", //$NON-NLS-1$
                String.format("unstack() - values=%s", Arrays.toString(values))); //$NON-NLS-1$
        float[] result = null;
        // With five values 5, 3, 2, -20, -10 the result is -30, -10, 5, 3, 2: the sum of the last
        // two, then the last, then the first three in order.
        if (values.length == 5) {
            // reverse order, the first entry sums up the last two values
            result = new float[values.length];
            float solarS = values[0];
            float external = values[1];
            float booster = values[2];
            float internal = values[3];
            float discharged = values[4];
            result[4] = booster;
            result[3] = external;
            result[2] = solarS;
            result[1] = discharged;
            result[0] = discharged + internal;
        } else if (values.length == 4) {
            // reverse order, the first entry sums up the last two values
            result = new float[values.length];
            // With four values 5, 3, -20, -10 the result is -30, -10, 5, 3, with the last input
            // moved into second place.
            float solarS = values[0];
            float external = values[1];
            float discharged = values[2];
            float internal = values[3];
            result[3] = external;
            result[2] = solarS;
            result[1] = internal;
            result[0] = discharged + internal;
        } else if (values.length == 2) {
            // combined charge, discharge
        float combinedCharge = values[0];
        float discharge = values[1];
            result = new float[values.length];
            // The two values swap places, so 12 and -10 become -10 and 12.
            result[1] = combinedCharge;
            result[0] = discharge;
        } else {
            // Other lengths return the input array itself, not a copy.
            result = values;
        }
        return result;
    }

}
