/*
 * Marker that replaces the default value text with the highlighted y as amp-hours and its
 * percentage of the capacity saved in preferences.
 */
package de.meltetor.bblib.charts;

import android.content.Context;

import java.text.DateFormat;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class BatteryLineChartMarker extends LineChartMarker{

    public BatteryLineChartMarker(BaseLineChart chart, Context context, int layoutResource, DateFormat dateFormat) {
        super(chart, context, layoutResource, dateFormat);
    }

    @Override
    protected Float formatValue(Entry e, Highlight highlight) {
        Float value = e.getY();
        int cap = preferences.getInt("pref_key_device_bb_user_settings_C20CapacityAh", -1);
        float percentage = value / (float) cap * 100;
        // Example: y 45 with a stored capacity of 90 gives "45.0 Ah" and then "50.0 %" on the next
        // line.
        String formattedValue = String.format("%4.1f Ah%n%2.1f %%  ", value, percentage);
        valueView.setText(formattedValue);
        return value;
    }

}
