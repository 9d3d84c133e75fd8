/*
 * History page that shows each hour's solar charge in Ah as single yellow bars on the right axis.
 * It uses an anonymous BaseHistoryBarChart that is built only when the fragment has no view yet.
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

import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChartFragment;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

public class SolarChargeBarFragment extends BaseBarChartFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("SolarChargeBarFragment", "onCreateView() - ");

        // The base class runs first, and an existing view is reused so that the chart is not
        // rebuilt.
        super.onCreateView(inflater, container, savedInstanceState);
        View existingView = getView();

        if (existingView != null) {
            FileLogger.debugFormat("SolarChargeBarFragment", "onCreateView() - returning already existing View");

            return existingView;
        }

        FileLogger.debugFormat("SolarChargeBarFragment", "createView() - ");

        // The device field comes from the base fragment and selects whose cached history is read.
        BaseHistoryBarChart lChart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected MarkerView getChartMarkerView() {
                return new BarChartMarker(this, getContext(), ChartSettings.chartMarker, "Ah");
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("SolarChargeBarFragment", "setupDataSets() - ");

                // startAtZero pins the right axis at 0; the set is unstacked, so each entry
                // carries one value.
                addDataSetFromResource(StringRes.solarCharge, AxisDependency.RIGHT, true).setColor(Color.YELLOW);
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry lHistoryEntry) {
                // One value per entry, matching the single unstacked data set.
                return addEntry(lHistoryEntry.getEntryTime(), lHistoryEntry.getSolarChargeAh());
            }

            @Override
            protected String getLogTag() {
                return "SolarChargeBarFragment";
            }
        };

        FileLogger.debugFormat("SolarChargeBarFragment", "onCreateView() - finished");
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
        return "SolarChargeBarFragment";
    }
}
