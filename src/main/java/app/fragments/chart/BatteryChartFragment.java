/*
 * Builds the day chart of average battery voltage and returns it as the fragment's view. If the
 * fragment already has a view, that view is returned instead of a new chart. Otherwise it creates
 * an anonymous BaseDayLineChart for the inherited device and registers it with setChart. The chart
 * defines one data set on the left axis, and addDayEntry passes one matching value per entry.
 */
package app.fragments.chart;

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

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.day.BaseDayLineChart;

public class BatteryChartFragment extends BaseLineChartFragment {

    private static final String TAG = "BatteryFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(TAG, "onCreateView() - ");
        super.onCreateView(inflater, container, savedInstanceState);

        // A non-null view means a chart was built on an earlier call, so building a second one is
        // skipped.
        View existingContent = getView();
        if (existingContent != null) {
            FileLogger.debugFormat(TAG, "onCreateView() - returning already existing View");

            return existingContent;
        }
        FileLogger.debugFormat(TAG, "createView() - ");
        // The anonymous subclass supplies the chart's marker, its data sets, how each DayEntry is
        // turned into values, and its log tag.
        BaseDayLineChart chart = new BaseDayLineChart(getContext(), device) {
            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(
                        this,
                        getContext(),
                        ChartSettings.markerLayout,
                        null
                );
            }

            @Override
            protected String getLogTag() {
                return TAG;
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(TAG, "setupDataSets() - ");
                // This is the only data set, so its position is the single value slot filled by
                // addDayEntry.
                addDataSet(
                        StringRes.batteryVoltage,
                        Color.parseColor("#ffa4c639")
                        , YAxis.AxisDependency.LEFT,
                        ChartStyles.battery
                );

            }

            @Override
            public boolean addDayEntry(DayEntry entry) {
                // One value per entry, matching the single data set added in setupDataSets.
                return addValues(entry.getTime(), entry.getBatteryAvgVoltage());
            }
        };


        FileLogger.debugFormat(TAG, "onCreateView() - finished");
        // The chart is handed to the base fragment before it is returned as the view.
        setChart(chart);
        return chart;
    }


    @Override
    protected String getFragmentLogTag() {
        return TAG;
    }

    @Override
    public CharSequence getTitle() {
        // The title is a fixed literal and is not loaded from string resources.
        return "V Bat";
    }
}
