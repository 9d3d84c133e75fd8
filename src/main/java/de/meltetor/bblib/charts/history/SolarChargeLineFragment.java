/*
 * History page that shows each hour's solar charge in Ah as a single yellow filled line on the
 * right axis. It uses an anonymous BaseHistoryLineChart, built only when the fragment has no view
 * yet.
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

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

public class SolarChargeLineFragment extends BaseLineChartFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("SolarChargeLineFragment", "onCreateView() - ");

        // The base class runs first, and an existing view is reused so that the chart is not
        // rebuilt.
        super.onCreateView(inflater, container, savedInstanceState);
        View existingView = getView();

        if (existingView != null) {
            FileLogger.debugFormat("SolarChargeLineFragment", "onCreateView() - returning already existing View");

            return existingView;
        }

        FileLogger.debugFormat("SolarChargeLineFragment", "createView() - ");

        // The device field comes from the base fragment and selects whose cached history is read.
        BaseHistoryLineChart lChart = new BaseHistoryLineChart(getContext(), device) {
            @Override
            public boolean addHistoryEntry(HistoryEntry lHistoryEntry) {
                // Exactly one value is passed, because setupDataSets adds exactly one line.
                return addValues(lHistoryEntry.getEntryTime(), lHistoryEntry.getSolarChargeAh());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), ChartSettings.chartMarker, null, "Ah");
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("SolarChargeLineFragment", "setupDataSets() - ");

                // The label comes from a resource, and the fill drawable from ChartStyles; passing
                // -1 instead would leave the area below the line unfilled.
                addDataSetFromResource(StringRes.solarCharge, Color.YELLOW, YAxis.AxisDependency.RIGHT, ChartStyles.fillSolarCharge);
            }

            @Override
            protected String getLogTag() {
                return "SolarChargeLineFragment";
            }
        };

        FileLogger.debugFormat("SolarChargeLineFragment", "onCreateView() - finished");
        setChart(lChart);
        return lChart;
	}

    @Override
    public CharSequence getTitle() {
        // Short page title, the unit of the plotted values.
        return "Ah";
    }

    @Override
    protected String getFragmentLogTag() {
        return "SolarChargeLineFragment";
    }
}
