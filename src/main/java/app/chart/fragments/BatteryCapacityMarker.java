package app.chart.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChart;

/**
 * Bar marker that shows each value in its unit next to its share of the battery capacity stored in
 * preferences.
 */
public class BatteryCapacityMarker extends BarChartMarker {

    private SharedPreferences preferences;

    public BatteryCapacityMarker(BaseBarChart chart, Context context, int layoutResource,
            String unit) {
        super(chart, context, layoutResource, unit);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String[] formatEntries(float[] values) {
        // bb capacity set in preferences: "pref_key_device_bb_user_settings_C20CapacityAh"
        String[] result = new String[values.length];
        int i = 0;
        for (float value : values) {
            float bbCapacity = this.preferences.getInt(
                    "pref_key_device_bb_user_settings_C20CapacityAh", -1); //$NON-NLS-1$
            // With 100 stored, a value of 50 in Ah prints as "50.0 Ah; 50 %". Without a stored
            // capacity above 0 the value prints alone, e.g. "50.0 Ah".
            if (bbCapacity <= 0) {
                result[i++] = String.format("%4.1f %s", value, this.unit); //$NON-NLS-1$
                continue;
            }
            float soc = value / bbCapacity * 100f;
            result[i++] = String.format("%4.1f %s; %1.0f %%", value, this.unit, soc); //$NON-NLS-1$
        }
        return result;
    }

}
