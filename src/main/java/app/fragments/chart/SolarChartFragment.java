/*
 * Builds the day chart of average solar current and returns it as the fragment's view. Charger
 * status is added as a second series on the right axis when the device's features report it. The
 * flow matches the battery chart: call the superclass, reuse an existing view, or else build an
 * anonymous BaseDayLineChart, register it with setChart and return it. setupDataSets and
 * addDayEntry both read the same feature flag. Values are passed in data set order, current first
 * and then charger status.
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
import de.meltetor.bblib.charts.SolarLineChartMarker;
import de.meltetor.bblib.charts.day.BaseDayLineChart;

public class SolarChartFragment extends BaseLineChartFragment {
    private static final String TAG = "SolarFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(TAG, "onCreateView() - ");
        super.onCreateView(inflater, container, savedInstanceState);

        // If the fragment already has a view, it is returned as is, so no second chart is created.
        View existingContent = getView();
        if (existingContent != null) {
            FileLogger.debugFormat(TAG, "onCreateView() - returning already existing View");

            return existingContent;
        }
        FileLogger.debugFormat(TAG, "createView() - ");
        BaseDayLineChart chart = new BaseDayLineChart(getContext(), device) {
            @Override
            protected MarkerView getChartMarkerView() {
                // Uses the solar-specific marker class with the shared marker layout, and passes
                // null as the last argument.
                return new SolarLineChartMarker(
                        this,
                        getContext(),
                        ChartSettings.markerLayout,
                        null

                );
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(TAG, "setupDataSets() - ");
                // Current is always the first data set, so its value comes directly after the time
                // in addDayEntry.
                addDataSet(StringRes.solarCurrent, Color.BLACK, YAxis.AxisDependency.LEFT, ChartStyles.solar);
                // The charger status is only plotted when the device reports it.
                if (SolarChartFragment.this.device.getFeatures().hasChargerStatus()) {
                    // Charger status uses the right axis, so its range does not compress the
                    // current curve on the left.
                    addDataSet(
                            StringRes.chargerStatus,
                            Color.YELLOW
                            , YAxis.AxisDependency.RIGHT,
                            ChartStyles.charger
                    );
                }
            }

            @Override
            public boolean addDayEntry(DayEntry entry) {
                // Uses the same feature check as setupDataSets so the number of values matches the
                // number of data sets. If the check changed between the two calls, the counts
                // would differ.
                if (SolarChartFragment.this.device.getFeatures().hasChargerStatus()) {
                    // With charger status, an entry adds the time plus two values, for example
                    // current then status. Without it, only the time and the current are added.
                    return addValues(entry.getTime(), entry.getSolarAvgCurrent(), entry.getChargerStatus());
                } else {
                    return addValues(entry.getTime(), entry.getSolarAvgCurrent());
                }
            }

            @Override
            protected String getLogTag() {
                return TAG;
            }
        };

        FileLogger.debugFormat(TAG, "onCreateView() - finished");
        // The chart is registered with the base fragment before it is returned.
        setChart(chart);
        return chart;
    }

    @Override
    public CharSequence getTitle() {
        return "Solar";
    }

    @Override
    protected String getFragmentLogTag() {
        return TAG;
    }
}
