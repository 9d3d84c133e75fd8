/*
 * Shows the highest solar power of each history entry as a bar chart page. onCreateView first lets
 * the base fragment run. If the fragment already has a root view, that view is returned unchanged.
 * Otherwise it builds an anonymous BaseHistoryBarChart that registers one right-axis data set,
 * supplies a marker labelled "W", and turns each HistoryEntry into one bar at the entry's time.
 * The chart is then handed to setChart and returned as the fragment's view.
 */
package de.meltetor.bblib.charts.history;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChartFragment;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SolarPowerBarFragment extends BaseBarChartFragment {

    /**
     * The same tag serves as the fragment's log tag and, through the anonymous chart, as the
     * chart's log tag.
     */
    private final String TAG="SolarPowerBarFragment";

    @Override protected String getFragmentLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(TAG, "onCreateView() - ");
        super.onCreateView(inflater, container, savedInstanceState);
        View view=getView();

        // Returning the existing root view avoids building and registering a second chart for the
        // same fragment.
        if(view!=null){
            FileLogger.debugFormat(TAG, "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(TAG, "createView() - ");

        BaseHistoryBarChart chart =new BaseHistoryBarChart(getContext(), device) {
            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(TAG, "setupDataSets() - ");
                // The right axis and this colour string are the same ones the line variant uses,
                // so both views of the data look alike.
                addDataSetFromResource(StringRes.solarPowerLabel, YAxis.AxisDependency.RIGHT, true).setColor(Color.parseColor("#ffffb300"));
            }

            @Override
            protected String getLogTag() {
                return TAG;
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new BarChartMarker(this, getContext(), ChartSettings.markerLayout, "W");
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry historyEntry) {
                // floatValue() is called on the result of getMaxSolarW, so a null value there
                // throws NullPointerException; addEntry's boolean is passed back to the caller as
                // is.
                return addEntry(historyEntry.getEntryTime(),historyEntry.getMaxSolarW().floatValue());
            }
        };
        FileLogger.debugFormat(TAG, "onCreateView() - finished");
        // setChart is called before the chart is returned, so the base fragment holds the same
        // chart object that becomes the view.
        setChart(chart);
        return chart;

    }

    @Override
    public CharSequence getTitle() {
        // The title is the unit of the plotted value, matching the marker's "W".
        return "W";
    }
}
