/*
 * Shows each history entry's battery state of charge in Ah as one stacked bar. onCreateView defers
 * to the base fragment and reuses an existing view. Otherwise it builds an anonymous history bar
 * chart, hands it to setChart and returns it as the view. addHistoryEntry splits each entry into
 * its minimum and the gap up to its maximum. The BatteryCapacityMarker prints tapped values in Ah
 * with a percent of the capacity stored in preferences.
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
import de.meltetor.bblib.charts.BaseBarChartFragment;
import de.meltetor.bblib.charts.history.BaseHistoryBarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class BatterySocBarFragment extends BaseBarChartFragment {
    @Override
    protected String getFragmentLogTag() {
        return "BatterySocBarFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "SOC"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatterySocBarFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // super.onCreateView runs first, and a non-null getView() result is returned before any chart is built.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("BatterySocBarFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("BatterySocBarFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryBarChart chart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BatterySocBarFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatterySocBarFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // Unlike the battery current and temperature bar charts, this call passes true as
                // its third argument.
                BarDataSet ds = addMultiDataSetFromResource(StringRes.batterySoc, YAxis.AxisDependency.RIGHT, true, 2);
                // Two labels and two colors, in the order of the two values addEntry receives:
                // min, then max.
                ds.setStackLabels(new String[] { "min", "max" }); //$NON-NLS-1$ //$NON-NLS-2$
                ds.setColors( //
                        Color.parseColor("#1c1c1c"), //$NON-NLS-1$
                        Color.parseColor("#ff909090")); //$NON-NLS-1$
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // The stored minimum forms the bottom of the bar, and the second value is a height
                // above it, not an absolute level.
                float min = entry.getMinSocAh();
                // For example, min 40 and max 70 give 40 and 30, so the stacked bar tops out at 70
                // Ah, while equal min and max give a zero-height upper part.
                float max = entry.getMaxSocAh() - min;
                return addEntry(entry.getEntryTime(), min, max);
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // The marker formats each value with "Ah" and, when a capacity above 0 is stored,
                // adds that value's percent of it.
                return new BatteryCapacityMarker(this, getContext(), ChartSettings.markerLayout, "Ah");
            }
        };

        FileLogger.debugFormat("BatterySocBarFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // setChart hands the new chart to the base fragment, and the same object is then returned
        // as the view.
        setChart(chart);

        return chart;
    }
}
