/*
 * Builds a day line chart of battery average voltage and current for a fragment, and reuses the
 * view once one exists. onCreateView runs the base class first and returns any view getView
 * already holds. Otherwise it creates an anonymous BaseDayLineChart whose overrides supply the log
 * tag, the marker, the two data sets and the mapping from each DayEntry to chart values, then
 * passes the chart to setChart and returns it.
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

public class BatteryChartFragment extends BaseLineChartFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BatteryFragment", "onCreateView() - ");

        // The super call runs first so getView() can hand back a view already built, and the
        // chart is only built once.
        super.onCreateView(inflater, container, savedInstanceState);

        View existingView = getView();
        if(existingView != null) {
            FileLogger.debugFormat("BatteryFragment", "onCreateView() - returning already existing View");
            return existingView;
        }

        FileLogger.debugFormat("BatteryFragment", "createView() - ");
        // The chart is built from the fragment's context and its inherited device field;
        // BaseDayLineChart calls these overrides back, not this fragment.
        BaseDayLineChart result = new BaseDayLineChart(getContext(), device) {
            @Override
            protected String getLogTag() {
                return "BatteryFragment";
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BatteryFragment", "setupDataSets() - ");
                // Voltage goes on the left axis and current on the right, so each unit gets its
                // own scale.
                addDataSet(StringRes.batteryVoltage, Color.parseColor("#ffa4c639"), YAxis.AxisDependency.LEFT, ChartStyles.greenStyle);
                addDataSet(StringRes.batteryCurrent, Color.BLACK, YAxis.AxisDependency.RIGHT, ChartStyles.blackStyle);
            }

            @Override
            public boolean addDayEntry(DayEntry dayEntry) {
                // The values after the time follow the order of the data sets above: average
                // voltage first, then average current. Swapping either place would put each value
                // on the other's set.
                return addValues(dayEntry.getTime(), dayEntry.getBatteryAvgVoltage(), dayEntry.getBatteryAvgCurrent());
            }
        };
        FileLogger.debugFormat("BatteryFragment", "onCreateView() - finished");
        // The same chart object is passed to setChart and returned as the fragment's view.
        setChart(result);
        return result;
    }

    @Override
    public CharSequence getTitle() {
        return "V/A Bat";
    }

    @Override
    protected String getFragmentLogTag() {
        return "BatteryFragment";
    }
}
