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
 * Line chart of temperature in degrees Celsius, with a red max line and a blue min line on the
 * right axis.
 */
public class TemperatureLineFragment extends BaseLineChartFragment {

    @Override
    protected String getFragmentLogTag() {
        return "TemperatureLineFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "\u2103"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("TemperatureLineFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // super.onCreateView runs first, and a non-null getView() result is returned without building a new chart.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("TemperatureLineFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("TemperatureLineFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryLineChart chart = new BaseHistoryLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "TemperatureLineFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupChart() {
                // dummyLegendEntry carries only the temperature label, with NONE and zeros. It
                // reaches the legend before super.setupChart() runs.
                LegendEntry dummyLegendEntry = new LegendEntry(
                        getContext().getString(StringRes.temperature),
                        Legend.LegendForm.NONE, 0, 0, null, 0);
                getLegend().setExtra(new LegendEntry[] { dummyLegendEntry });
                super.setupChart();
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("TemperatureLineFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // Data sets are added max then min, and addHistoryEntry passes its values in that
                // same order, so keep the two in step.
                addLineDataSet(
                        "max",
                        Color.parseColor("#ffc21525"), //$NON-NLS-1$
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.red);
                addLineDataSet(
                        "min",
                        Color.BLUE,
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.blue);
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                return addValues(entry.getEntryTime(), entry.getMaxTemperatureC(), entry.getMinTemperatureC());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null, "\u2103");
            }
        };

        FileLogger.debugFormat("TemperatureLineFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
