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
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.history.BaseHistoryLineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

/**
 * Line chart of battery current over time, with separate max and min lines on the right axis.
 */
public class BatteryCurrentLineFragment extends BaseLineChartFragment {
    @Override
    protected String getFragmentLogTag() {
        return "BatteryCurrentLineFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "A"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatteryCurrentLineFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // As in the other chart fragments, super.onCreateView runs first and a non-null getView() result is
        // returned without building a new chart.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("BatteryCurrentLineFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("BatteryCurrentLineFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryLineChart chart = new BaseHistoryLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BatteryCurrentLineFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupChart() {
                // dummyLegendEntry carries only the battery current label, with NONE and zero
                // sizes and color. It is handed to the legend before super.setupChart() runs.
                LegendEntry dummyLegendEntry = new LegendEntry(
                        getContext().getString(StringRes.batteryCurrent),
                        Legend.LegendForm.NONE, 0, 0, null, 0);
                getLegend().setExtra(new LegendEntry[] { dummyLegendEntry });
                super.setupChart();
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatteryCurrentLineFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // Max is added before min, and addHistoryEntry passes its values in that same
                // order, so reordering one means reordering the other.
                addLineDataSet(
                        getContext().getString(StringRes.batteryCurrentMax),
                        Color.parseColor("#ff669900"), //$NON-NLS-1$
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.green);
                addLineDataSet(
                        getContext().getString(StringRes.batteryCurrentMin),
                        Color.parseColor("#ffc21525"), //$NON-NLS-1$
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.red);
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                return addValues(entry.getEntryTime(), entry.getMaxBatteryCurrent(), entry.getMinBatteryCurrent());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // The marker shows values with the unit "A", the same text getTitle() returns.
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null, "A");
            }
        };

        FileLogger.debugFormat("BatteryCurrentLineFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
