/*
 * History page that shows each hour's maximum and minimum battery voltage as two filled lines on
 * the right axis. It uses an anonymous BaseHistoryLineChart with a custom one-entry legend and a
 * marker in volts. The chart is built only when the fragment has no view yet.
 */
package de.meltetor.bblib.charts.history;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

public class BatteryVoltageLineFragment extends BaseLineChartFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatteryVoltageLineFragment", "onCreateView() - ");

        // The base class runs first, and an existing view is reused so that the chart is not
        // rebuilt.
        super.onCreateView(inflater, container, savedInstanceState);
        View existingView = getView();

        if (existingView != null) {
            FileLogger.debugFormat("BatteryVoltageLineFragment", "onCreateView() - returning already existing View");

            return existingView;
        }

        FileLogger.debugFormat("BatteryVoltageLineFragment", "createView() - ");

        // The device field comes from the base fragment and selects whose cached history is read.
        BaseHistoryLineChart lChart = new BaseHistoryLineChart(getContext(), device) {
            @Override
            public boolean addHistoryEntry(HistoryEntry lHistoryEntry) {
                // Values are passed max then min, the same order in which setupDataSets adds the
                // lines.
                return addValues(lHistoryEntry.getEntryTime(), lHistoryEntry.getMaxVoltageV(), lHistoryEntry.getMinVoltageV());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), ChartSettings.chartMarker, null, "V");
            }

            @Override
            protected void setupChart() {
                // A single legend entry with form NONE shows only the voltage caption, not one key
                // for each line.
                LegendEntry entryMax = new LegendEntry(getContext().getString(StringRes.batteryVoltage), LegendForm.NONE, 0f, 0f, null, 0);
                LegendEntry[] legend = new LegendEntry[] { entryMax};
                Legend plegend = getLegend();
                // The custom legend is set before super.setupChart, which runs from the base
                // constructor and installs the marker.
                plegend.setCustom(legend);
                super.setupChart();
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatteryVoltageLineFragment", "setupDataSets() - ");

                // Added first, so this is data set 0, whose highest x onHistoryReadFinished uses
                // as the reload start.
                addLineDataSet("max", Color.parseColor("#ffa4c639"), YAxis.AxisDependency.RIGHT, ChartStyles.fillVoltageMax);
                // Both lines share the right axis so that max and min are drawn on one scale, each
                // with its own fill.
                addLineDataSet("min", Color.parseColor("#ff669900"), YAxis.AxisDependency.RIGHT, ChartStyles.fillVoltageMin);
            }

            @Override
            protected String getLogTag() {
                return "BatteryVoltageLineFragment";
            }
        };


        FileLogger.debugFormat("BatteryVoltageLineFragment", "onCreateView() - finished");
        setChart(lChart);
        return lChart;
	}

    @Override
    public CharSequence getTitle() {
        // Short page title, the unit of the plotted values.
        return "V";
    }

    @Override
    protected String getFragmentLogTag() {
        return "BatteryVoltageLineFragment";
    }
}
