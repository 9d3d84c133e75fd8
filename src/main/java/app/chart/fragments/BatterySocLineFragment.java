package app.chart.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.BatteryLineChartMarker;
import de.meltetor.bblib.charts.history.BaseHistoryLineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

/**
 * Line chart of the state of charge in Ah, with one line for the maximum and one for the minimum
 * per history entry, both on the right axis.
 */
public class BatterySocLineFragment extends BaseLineChartFragment {
    @Override
    protected String getFragmentLogTag() {
        return "BatterySocLineFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "SOC"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // super.onCreateView runs first, and a non-null getView() result is returned without creating a new chart.
    super.onCreateView(inflater, container, savedInstanceState);

    View view = getView();
    if (view != null) {
        FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return view;
    }

    FileLogger.debugFormat("BatterySocLineFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryLineChart chart = new BaseHistoryLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BatterySocLineFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupChart() {
                // dummyLegendEntry carries only the SOC label, with NONE and zeros. It reaches the
                // legend before super.setupChart() runs.
                LegendEntry dummyLegendEntry = new LegendEntry(
                        getContext().getString(StringRes.batterySoc),
                        Legend.LegendForm.NONE, 0, 0, null, 0);
                getLegend().setExtra(new LegendEntry[] { dummyLegendEntry });
                super.setupChart();
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // Max comes first and min second, matching the order in which setupDataSets adds
                // the "max" and "min" data sets, so change both together.
                return addValues(entry.getEntryTime(), entry.getMaxSocAh(), entry.getMinSocAh());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // No unit string is passed here, unlike the current and temperature line markers.
                return new BatteryLineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatterySocLineFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                addLineDataSet(
                        "max",
                        Color.parseColor("#ff909090"), //$NON-NLS-1$
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.gray);
                addLineDataSet(
                        "min",
                        Color.parseColor("#ff1c1c1c"), //$NON-NLS-1$
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.black);
            }
        };

        FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
