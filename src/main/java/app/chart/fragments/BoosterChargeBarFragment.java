/*
 * Plots the booster charge in Ah of each history entry as a single bar series. onCreateView first
 * runs the base fragment's onCreateView and returns any view that already exists. Only otherwise
 * does it create an anonymous history bar chart, register it with setChart and return it. The
 * chart's data set and addHistoryEntry agree on one value per entry, and the marker shows it with
 * "Ah".
 */
package app.chart.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChartFragment;
import de.meltetor.bblib.charts.history.BaseHistoryBarChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class BoosterChargeBarFragment extends BaseBarChartFragment {

    @Override
    protected String getFragmentLogTag() {
        return "BoosterChargeBarFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "Ah";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BoosterChargeBarFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // super.onCreateView runs first, and a non-null getView() result ends the method before a chart is built.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        // Returning here ends the method before a second chart is created and registered for this
        // fragment.
        if (view != null) {
            FileLogger.debugFormat("BoosterChargeBarFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("BoosterChargeBarFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The chart gets this fragment's context and device, and its overridden hooks below supply
        // the data layout, the per-entry value and the marker.
        BaseHistoryBarChart chart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BoosterChargeBarFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BoosterChargeBarFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // A single data set, colored blue. addHistoryEntry passes exactly one value per
                // entry to fill it.
                addDataSetFromResource(
                        StringRes.boosterCharge,
                        YAxis.AxisDependency.RIGHT,
                        true).setColor(Color.BLUE);
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // Each entry yields one bar at its entry time, and the boolean from addEntry is
                // passed back to the caller.
                return addEntry(entry.getEntryTime(), entry.getBoosterChargeAh());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // A plain BarChartMarker is used here, so no capacity percentage is shown.
                return new BarChartMarker(this, getContext(), ChartSettings.markerLayout, "Ah");
            }
        };

        FileLogger.debugFormat("BoosterChargeBarFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The chart is registered with the base fragment before the same object is returned as the
        // view.
        setChart(chart);

        return chart;
    }
}
