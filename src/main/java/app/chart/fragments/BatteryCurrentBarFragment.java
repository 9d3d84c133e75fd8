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
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

/**
 * Bar chart of battery current per history entry, built from each entry's minimum and maximum
 * current on the right axis.
 */
public class BatteryCurrentBarFragment extends BaseBarChartFragment {
    @Override
    protected String getFragmentLogTag() {
        return "BatteryCurrentBarFragment";
    }

    @Override
    public CharSequence getTitle() {
        return "A"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatteryCurrentBarFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The base onCreateView runs first. A non-null getView() result is then returned as it is, so the chart
        // below is built only when getView() yields null.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("BatteryCurrentBarFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("BatteryCurrentBarFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryBarChart chart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BatteryCurrentBarFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatteryCurrentBarFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // The two labels and two colors set on ds line up with the two values passed to
                // addEntry in addHistoryEntry: min first, then max.
                BarDataSet ds = addMultiDataSetFromResource(StringRes.batteryCurrent, YAxis.AxisDependency.RIGHT, false, 2);
                ds.setStackLabels(
                        new String[] {
                                getContext().getString(StringRes.batteryCurrentMin),
                                getContext().getString(StringRes.batteryCurrentMax)
                        });
                ds.setColors( //
                        Color.parseColor("#ffa12312"), //$NON-NLS-1$
                        Color.parseColor("#ff669900")); //$NON-NLS-1$
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // Solar charger days carry no battery current.
                if (entry.getMinBatteryCurrent() == null) return false;
                float min = entry.getMinBatteryCurrent();
                float max = entry.getMaxBatteryCurrent();
                // With matching signs, max becomes the gap above min, so min plus it equals max: 1
                // and 4 give 1 and 3, and -5 and -1 give -5 and 4. With opposite signs both go in
                // unchanged, so -2 and 5 stay -2 and 5.
                if ((min >= 0.0F) ^ (max >= 0.0F)) {
                    // as they have opposite signedness
                } else {

                    max = max - min;
                }
                return addEntry(entry.getEntryTime(), min, max);
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new BarChartMarker(this, getContext(), ChartSettings.markerLayout, "A");
            }
        };

        FileLogger.debugFormat("BatteryCurrentBarFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
