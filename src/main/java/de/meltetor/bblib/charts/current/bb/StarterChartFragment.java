/*
 * Plots the booster input voltage as a single green series on the left axis. onCreateView builds
 * the chart as an anonymous BaseCurrentLineChart that uses the plain LineChartMarker. Each
 * CurrentRecord contributes one value at its entry time. An existing fragment view is returned
 * instead of building a new chart, and a new chart is registered through setChart.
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
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import app.logging.FileLogger;

import app.solar.DeviceStatus;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class StarterChartFragment extends BaseLineChartFragment {
    public StarterChartFragment() {
    }

    @Override
    protected String getFragmentLogTag() {
        return "StarterFragment";
    }

    @Override
    public CharSequence getTitle() {
        return "Starter";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - ");
        // The superclass call runs first, and its returned view is not used.
        super.onCreateView(inflater, container, savedInstanceState);

// use existing view if available
        View view = getView();
        // When the fragment already has a view, it is reused, which avoids creating a duplicate
        // chart.
        if (view != null) {
            FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getFragmentLogTag(), "createView() - ");

        BaseCurrentLineChart chart = new BaseCurrentLineChart(getContext(), device) {
            @Override
            protected MarkerView getChartMarkerView() {
                // The generic marker is used here rather than one of the battery or solar markers.
                return new LineChartMarker(this, getContext(), ChartSettings.marker_view, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(getFragmentLogTag(), "setupDataSets() - ");

                // This single green series sits on the left axis, and it is the only one addRecord
                // fills.
                addLineDataSetFromResource(StringRes.starter_voltage_label, Color.parseColor("#ffa4c639"), YAxis.AxisDependency.LEFT, ChartStyles.fill_green);
            }

            @Override
            public boolean addRecord(CurrentTableHelper.CurrentRecord record) {
                DeviceStatus reading = record.reading;
                // A single value per record, the booster input voltage, which lines up with the
                // one series.
                return addValues(record.entryTime, reading.getBoosterInpVoltage());
            }

            @Override
            protected String getLogTag() {
                return getFragmentLogTag();
            }
        };

        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - finished");
        // The chart is stored in the base fragment, then returned as the fragment's content view.
        setChart(chart);
        return chart;
    }
}
