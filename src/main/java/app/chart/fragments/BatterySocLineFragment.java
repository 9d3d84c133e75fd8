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

/**
 * Line chart of the state of charge in Ah, with one line for the maximum and one for the minimum
 * per history entry, both on the right axis.
 */
public class BatterySocLineFragment extends BaseLineChartFragment {
    @Override
    protected String getLogTag2() {
        return "BatterySocLineFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "SOC"; //$NON-NLS-1$
    }

    @Override
    public View y0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // super.y0 runs first, and a non-null Z() result is returned without creating a new chart.
    super.y0(inflater, container, savedInstanceState);

    View view = Z();
    if (view != null) {
        FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return view;
    }

    FileLogger.debugFormat("BatterySocLineFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryLineChart chart = new BaseHistoryLineChart(w(), device) {

            @Override
            protected String getLogTag() {
                return "BatterySocLineFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupChart2() {
                // dummyLegendEntry carries only the SOC label, with NONE and zeros. It reaches the
                // legend before super.setupChart2() runs.
                c1.f_2 dummyLegendEntry = new c1.f_2(
                        getContext().getString(StringRes.batterySoc),
                        c1.e_2.c_2.NONE, 0, 0, null, 0);
                getLegend().J(new c1.f_2[] { dummyLegendEntry });
                super.setupChart2();
            }

            @Override
            public boolean shouldAddEntry(HistoryEntry entry) {
                // Max comes first and min second, matching the order in which onChartReady adds
                // the "max" and "min" data sets, so change both together.
                return addEntry3(entry.getEntryTime(), entry.getMaxSocAh(), entry.getMinSocAh());
            }

            @Override
            protected c1.h_2 getChartMarkerView() {
                // No unit string is passed here, unlike the current and temperature line markers.
                return new BatteryLineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void onChartReady() {
                FileLogger.debugFormat("BatterySocLineFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                addLineDataSet(
                        "max",
                        Color.parseColor("#ff909090"), //$NON-NLS-1$
                        c1.j_2.a_2.RIGHT,
                        ChartStyles.gray);
                addLineDataSet(
                        "min",
                        Color.parseColor("#ff1c1c1c"), //$NON-NLS-1$
                        c1.j_2.a_2.RIGHT,
                        ChartStyles.black);
            }
        };

        FileLogger.debugFormat("BatterySocLineFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
