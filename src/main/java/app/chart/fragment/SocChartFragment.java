/*
 * Builds a day line chart of battery charge in Ah and marks the user's discharge limit on it as a
 * limit line. onCreateView runs the base class first and returns any view getView already holds.
 * Otherwise it creates an anonymous BaseDayLineChart with a BatteryLineChartMarker, one charge
 * data set and per-entry charge values. Its setupChart override reads two integer preferences,
 * turns them into an Ah limit and adds the line to the left axis, then calls the base setup.
 */
package app.chart.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.DayEntry;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.BatteryLineChartMarker;
import de.meltetor.bblib.charts.day.BaseDayLineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SocChartFragment extends BaseLineChartFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("SocFragment", "onCreateView() - ");

        // The super call runs first so getView() can hand back a view already built, and the
        // chart is only built once.
        super.onCreateView(inflater, container, savedInstanceState);

        View existingView = getView();
        if(existingView != null) {
            FileLogger.debugFormat("SocFragment", "onCreateView() - returning already existing View");
            return existingView;
        }

        FileLogger.debugFormat("SocFragment", "createView() - ");
        // The chart takes the fragment's context and inherited device field, and reads the
        // preferences object inside setupChart.
        BaseDayLineChart result = new BaseDayLineChart(getContext(), device) {
            @Override
            protected String getLogTag() {
                return "SocFragment";
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new BatteryLineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupChart() {
                FileLogger.debugFormat("SocFragment", "setupChart() - ");
                int dischargeLimit = preferences.getInt("pref_key_device_bb_user_settings_DischargeLimitPercent", -1);
                // Both preferences default to -1 when unset, and the result uses integer division.
                // For example, 100 Ah at 50 percent gives 50, while 75 Ah at 33 percent gives 2475
                // / 100 = 24. A missing percent with 100 Ah gives -1, and both missing give -1 *
                // -1 / 100 = 0.
                int dischargeLimitAh = preferences.getInt("pref_key_device_bb_user_settings_C20CapacityAh", -1) * dischargeLimit / 100;
                AxisBase leftAxis = getAxisLeft();
                // add Capacity Limit
                String formattedLabel = getContext().getString(StringRes.dischargeLimitFormat, dischargeLimitAh);
                // The line is drawn at dischargeLimitAh, and its label shows that same whole
                // number through the dischargeLimitFormat string.
                LimitLine limitLine = new LimitLine(dischargeLimitAh, formattedLabel);
                // red line, 4 wide, black label in the chart's text size
                limitLine.setLineColor(Color.RED);
                limitLine.setLineWidth(4.0f);
                limitLine.setTextColor(Color.BLACK);
                limitLine.setTextSize(getTextSize());
                leftAxis.addLimitLine(limitLine);

                super.setupChart();
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("SocFragment", "setupDataSets() - ");
                // There is only one data set, on the right axis, so addDayEntry passes a single
                // value after the time.
                addDataSet(StringRes.batteryCharge, Color.BLACK, YAxis.AxisDependency.RIGHT, ChartStyles.blackStyle);
            }

            @Override
            public boolean addDayEntry(DayEntry dayEntry) {
                return addValues(dayEntry.getTime(), dayEntry.getBatteryChargeAh());
            }
        };
        FileLogger.debugFormat("SocFragment", "onCreateView() - finished");
        // The same chart object goes to setChart and is returned as the view.
        setChart(result);
        return result;
    }

    @Override
    public CharSequence getTitle() {
        return "SOC";
    }

    @Override
    protected String getFragmentLogTag() {
        return "SocFragment";
    }
}
