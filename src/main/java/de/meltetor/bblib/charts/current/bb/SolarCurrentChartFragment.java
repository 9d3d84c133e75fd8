/*
 * Shows the device's solar charging current as a line chart that onCreateView builds as an
 * anonymous BaseCurrentLineChart. For models whose hasSolar() is true, a yellow charger-status
 * series on the left axis comes before the black current series on the right axis. Otherwise the
 * current series is the only one. setupDataSets and addRecord both branch on that model check, so
 * the values in each record line up with the series in order. An existing view is reused instead
 * of building a new chart.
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
import de.meltetor.bblib.charts.SolarLineChartMarker;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import app.logging.FileLogger;

import app.solar.DeviceStatus;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SolarCurrentChartFragment extends BaseLineChartFragment {
    public SolarCurrentChartFragment() {
    }

    @Override
    protected String getFragmentLogTag() {
        return "SolarCurrentFragment";
    }

    @Override
    public CharSequence getTitle() {
        return "Solar";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - ");
        // The superclass call runs first, and its returned view is ignored.
        super.onCreateView(inflater, container, savedInstanceState);

// use existing view if available
        View view = getView();
        // When a view already exists, it is returned as is, and no new chart is constructed.
        if (view != null) {
            FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getFragmentLogTag(), "createView() - ");

        BaseCurrentLineChart chart = new BaseCurrentLineChart(getContext(), device) {

            @Override
            protected MarkerView getChartMarkerView() {
                // The solar-specific marker is used for both layouts, with or without the status
                // series.
                return new SolarLineChartMarker(this, getContext(), ChartSettings.marker_view, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(getFragmentLogTag(), "setupDataSets() - ");

                // The data sets are added in the order of the values in addRecord: status first,
                // then current. Both places test the same hasSolar(), so the number of values
                // always matches the number of data sets.
                if (SolarCurrentChartFragment.this.device.getModel().hasSolar()) {
                    addLineDataSetFromResource(StringRes.solar_charger_status_label, Color.YELLOW, YAxis.AxisDependency.LEFT, ChartStyles.fill_yellow);
                }
                // The current series is added in both cases. Without solar it becomes data set 0,
                // and with solar it is data set 1.
                addLineDataSetFromResource(StringRes.solar_current_label, Color.BLACK, YAxis.AxisDependency.RIGHT, ChartStyles.fill_dark);
            }

            @Override
            public boolean addRecord(CurrentTableHelper.CurrentRecord record) {
                DeviceStatus reading = record.reading;
                // The model check is read again for every record. For example, with solar a record
                // yields (entryTime, status, current), filling two series; without solar it yields
                // (entryTime, current) for one series.
                if (SolarCurrentChartFragment.this.device.getModel().hasSolar())
                    return addValues(record.entryTime, reading.getSolarChargerStatus(), reading.getSolarActCurrent());
                else
                    return addValues(record.entryTime, reading.getSolarActCurrent());
            }

            @Override
            protected String getLogTag() {
                return getFragmentLogTag();
            }
        };

        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - finished");
        // The chart is stored through setChart before it is returned as this fragment's view.
        setChart(chart);
        return chart;
    }
}
