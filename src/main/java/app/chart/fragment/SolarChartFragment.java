/*
 * Builds a day line chart of solar average current and adds a charger status series only when the
 * device reports that feature. onCreateView runs the base class first and returns any view getView
 * already holds. Otherwise it creates an anonymous BaseDayLineChart with a SolarLineChartMarker.
 * Its setupDataSets and addDayEntry both check device.getFeatures().hasChargerStatus(), so each
 * entry supplies one value per data set.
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
import de.meltetor.bblib.charts.SolarLineChartMarker;
import de.meltetor.bblib.charts.day.BaseDayLineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SolarChartFragment extends BaseLineChartFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("SolarFragment", "onCreateView() - ");

        // The super call runs first so getView() can hand back a view already built, and the
        // chart is only built once.
        super.onCreateView(inflater, container, savedInstanceState);

        View existingView = getView();
        if(existingView != null) {
            FileLogger.debugFormat("SolarFragment", "onCreateView() - returning already existing View");
            return existingView;
        }

        FileLogger.debugFormat("SolarFragment", "createView() - ");
        // The overrides below are called back by BaseDayLineChart, which is built from the
        // fragment's context and device.
        BaseDayLineChart result = new BaseDayLineChart(getContext(), device) {
            @Override
            protected String getLogTag() {
                return "SolarFragment";
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new SolarLineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("SolarFragment", "setupDataSets() - ");
                addDataSet(StringRes.solarCurrent, Color.BLACK, YAxis.AxisDependency.LEFT, ChartStyles.blackStyle);

                // SolarChartFragment.this reaches the fragment's device field from inside the
                // anonymous chart. When present, charger status goes on the right axis so its
                // scale stays separate from the current's.
                if (SolarChartFragment.this.device.getFeatures().hasChargerStatus()) {
                    addDataSet(StringRes.chargerStatus, Color.YELLOW, YAxis.AxisDependency.RIGHT, ChartStyles.yellowStyle);
                }
            }

            @Override
            public boolean addDayEntry(DayEntry dayEntry) {
                // This check must give the same answer as the one in setupDataSets. With the
                // feature, each entry passes current then charger status; without it, current
                // alone, matching the one data set added.
                if (SolarChartFragment.this.device.getFeatures().hasChargerStatus()) {
                    return addValues(dayEntry.getTime(), dayEntry.getSolarAvgCurrent(), dayEntry.getChargerStatus());
                } else {
                    return addValues(dayEntry.getTime(), dayEntry.getSolarAvgCurrent());
                }
            }
        };
        FileLogger.debugFormat("SolarFragment", "onCreateView() - finished");
        // The same chart object goes to setChart and is returned as the view.
        setChart(result);
        return result;
    }

    @Override
    public CharSequence getTitle() {
        return "Solar";
    }

    @Override
    protected String getFragmentLogTag() {
        return "SolarFragment";
    }
}
