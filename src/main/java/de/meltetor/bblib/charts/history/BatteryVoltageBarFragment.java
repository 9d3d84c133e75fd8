/*
 * History page that shows each hour's battery voltage as a stacked bar on the right axis. The
 * lower part of each bar is the minimum, and the upper part is the gap up to the maximum. The
 * chart is an anonymous BaseHistoryBarChart built once per view, with a marker in volts.
 */
package de.meltetor.bblib.charts.history;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.StringRes;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis.AxisDependency;

import com.github.mikephil.charting.data.BarDataSet;

import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChartFragment;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

public class BatteryVoltageBarFragment extends BaseBarChartFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatteryVoltageBarFragment", "onCreateView() - ");

        // The base class runs first; when the fragment already has a view, that view is returned
        // and no second chart is built.
        super.onCreateView(inflater, container, savedInstanceState);
        View existingView = getView();

        if (existingView != null) {
            FileLogger.debugFormat("BatteryVoltageBarFragment", "onCreateView() - returning already existing View");

            return existingView;
        }

        FileLogger.debugFormat("BatteryVoltageBarFragment", "createView() - ");

        // The device field comes from the base fragment and decides whose cached history is read.
        BaseHistoryBarChart lChart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected MarkerView getChartMarkerView() {
                return new BarChartMarker(this, getContext(), ChartSettings.chartMarker, "V");
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatteryVoltageBarFragment", "setupDataSets() - ");

                // A stack size of 2 must match the two labels, the two colors and the two values
                // passed in addHistoryEntry.
                BarDataSet lDataSet = addMultiDataSetFromResource(StringRes.batteryVoltage, AxisDependency.RIGHT, true, 2);
                lDataSet.setStackLabels(new String[] {"min", "max"});
                // The first color goes to the lower stack part (min) and the second to the upper
                // part (max).
                lDataSet.setColors(Color.parseColor("#ff669900"), Color.parseColor("#ff99cc00"));
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry lHistoryEntry) {
                float minVoltage = lHistoryEntry.getMinVoltageV();
                // stacked on top of the minimum, so only the difference is added
                float maxVoltageCalc = lHistoryEntry.getMaxVoltageV() - minVoltage;

                // For min 12.1 V and max 13.4 V, the bar gets 12.1 and 1.3, so its top lands at
                // 13.4.
                return addEntry(lHistoryEntry.getEntryTime(), minVoltage, maxVoltageCalc);
            }

            @Override
            protected String getLogTag() {
                return "BatteryVoltageBarFragment";
            }
        };

        FileLogger.debugFormat("BatteryVoltageBarFragment", "onCreateView() - finished");
        // Registers the chart with the base fragment before returning it as this fragment's view.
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
        return "BatteryVoltageBarFragment";
    }
}
