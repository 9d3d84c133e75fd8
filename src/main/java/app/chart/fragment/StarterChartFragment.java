/*
 * Builds a day line chart with a single series: the booster average voltage, drawn on the left
 * axis. onCreateView runs the base class first and returns any view getView already holds.
 * Otherwise it creates an anonymous BaseDayLineChart whose overrides give the log tag, a
 * LineChartMarker, the one data set and the per-entry value. It then passes the chart to setChart
 * and returns it.
 */
package app.chart.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.DayEntry;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.day.BaseDayLineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class StarterChartFragment extends BaseLineChartFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("StarterFragment", "onCreateView() - ");

        // The super call runs first so getView() can hand back a view already built, and the
        // chart is only built once.
        super.onCreateView(inflater, container, savedInstanceState);

        View existingView = getView();
        if(existingView != null) {
            FileLogger.debugFormat("StarterFragment", "onCreateView() - returning already existing View");
            return existingView;
        }

        FileLogger.debugFormat("StarterFragment", "createView() - ");
        // The anonymous chart is built from the fragment's context and inherited device field;
        // BaseDayLineChart invokes its overrides.
        BaseDayLineChart result = new BaseDayLineChart(getContext(), device) {
            @Override
            protected String getLogTag() {
                return "StarterFragment";
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("StarterFragment", "setupDataSets() - ");
                // This reuses the boosterVoltage label, color and greenStyle from the booster
                // chart's voltage series, so both charts show this series the same way.
                addDataSet(StringRes.boosterVoltage, Color.parseColor("#ffa4c639"), YAxis.AxisDependency.LEFT, ChartStyles.greenStyle);
            }

            @Override
            public boolean addDayEntry(DayEntry dayEntry) {
                // One value per entry, matching the single data set added in setupDataSets.
                return addValues(dayEntry.getTime(), dayEntry.getBoosterAvgVoltage());
            }
        };
        FileLogger.debugFormat("StarterFragment", "onCreateView() - finished");
        // The same chart object goes to setChart and is returned as the view.
        setChart(result);
        return result;
    }

    @Override
    public CharSequence getTitle() {
        return "Starter";
    }

    @Override
    protected String getFragmentLogTag() {
        return "StarterFragment";
    }
}
