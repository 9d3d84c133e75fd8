/*
 * Shows the device's state of charge as a line chart that onCreateView builds as an anonymous
 * BaseCurrentLineChart. The chart's hooks choose the battery marker and a single black series on
 * the right axis, and they turn each CurrentRecord into one charge value. They also add a red
 * discharge-limit line on the left axis, computed from two stored preferences. The finished chart
 * is passed to setChart and returned as the fragment's view.
 */
package de.meltetor.bblib.charts.current.bb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;

import app.database.CurrentTableHelper;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.BatteryLineChartMarker;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import app.logging.FileLogger;

import app.solar.DeviceStatus;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SocChartFragment extends BaseLineChartFragment {
    public SocChartFragment() {
    }

    @Override
    protected String getFragmentLogTag() {
        return "SocFragment";
    }

    @Override
    public CharSequence getTitle() {
        return "SOC";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - ");
        // The superclass call runs before the reuse check, and its return value is not used.
        super.onCreateView(inflater, container, savedInstanceState);

// use existing view if available
        View view = getView();
        // When the fragment already has a view, that view is returned, so a second chart is never
        // built for the same fragment.
        if (view != null) {
            FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getFragmentLogTag(), "createView() - ");

        // The anonymous subclass keeps a reference to this fragment, so its hooks can call
        // getFragmentLogTag and use the fragment's device.
        BaseCurrentLineChart chart = new BaseCurrentLineChart(getContext(), device) {
            @Override
            protected MarkerView getChartMarkerView() {
                return new BatteryLineChartMarker(this, getContext(), ChartSettings.marker_view, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(getFragmentLogTag(), "setupDataSets() - ");

                // This is the only series, so addRecord must supply exactly one value per record.
                addLineDataSetFromResource(StringRes.soc_label, Color.BLACK, YAxis.AxisDependency.RIGHT, ChartStyles.fill_dark);
            }

            @Override
            public boolean addRecord(CurrentTableHelper.CurrentRecord record) {
                DeviceStatus reading = record.reading;
                // One value per record, the battery's actual charge, which matches the single data
                // set added in setupDataSets.
                return addValues(record.entryTime, reading.getBatteryActCharge());
            }

            @Override
            protected String getLogTag() {
                return getFragmentLogTag();
            }

            @Override
            protected void setupChart() {
                FileLogger.debugFormat(getFragmentLogTag(), "setupChart() - ");
                // The value -1 is returned for either preference key that has never been stored.
                int defaultValue = -1;
                int limitPercent = this.preferences.getInt("pref_key_device_bb_user_settings_DischargeLimitPercent", defaultValue);
                int maxCapacity = this.preferences.getInt("pref_key_device_bb_user_settings_C20CapacityAh", defaultValue);

                // Integer arithmetic truncates the result. For example, 100 Ah at 50 percent gives
                // 100 * 50 / 100 = 50, and 95 Ah at 33 percent gives 3135 / 100 = 31. With both
                // keys absent, -1 * -1 / 100 gives 0.
                int limitValue = maxCapacity * limitPercent / 100;

                // The limit line is attached to the left axis, while the charge series uses the
                // right axis.
                AxisBase yAxis = getAxisLeft();
                // The label text is built from the truncated integer limit, not from the raw
                // preference values.
                String limitText = getContext().getString(StringRes.discharge_limit_format, limitValue);
                LimitLine limitLine = new LimitLine(limitValue, limitText);
                limitLine.setLineColor(Color.RED);
                limitLine.setLineWidth(4f);
                limitLine.setTextColor(Color.BLACK);
                limitLine.setTextSize(getTextSize());
                yAxis.addLimitLine(limitLine);

                // The limit line is added before the superclass setup runs, so it is already on
                // the axis when that setup executes.
                super.setupChart();
            }
        };

        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - finished");
        // The chart is registered with the base fragment before it is handed back as the view.
        setChart(chart);
        return chart;
    }
}
