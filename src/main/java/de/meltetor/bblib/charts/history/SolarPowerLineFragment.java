/*
 * Shows the highest solar power of each history entry as a line chart page, the line counterpart
 * of the bar page. onCreateView runs the base fragment's version first and returns any existing
 * root view. Otherwise it builds an anonymous BaseHistoryLineChart that adds one styled data set
 * on the right axis, a LineChartMarker labelled "W", and a mapping from each HistoryEntry to a
 * value at its entry time. The chart is stored with setChart and returned as the view.
 */
package de.meltetor.bblib.charts.history;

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
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class SolarPowerLineFragment extends BaseLineChartFragment {


    /**
     * Returned both as the fragment's log tag and by the chart's getLogTag, so log lines from both
     * carry the same name.
     */
    private final String TAG="SolarPowerLineFragment";

    @Override protected String getFragmentLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(TAG, "onCreateView() - ");
        super.onCreateView(inflater, container, savedInstanceState);
        View view=getView();

        // An already created root view is reused instead of building a second chart.
        if(view!=null){
            FileLogger.debugFormat(TAG, "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(TAG, "createView() - ");
        BaseHistoryLineChart chart =new BaseHistoryLineChart(getContext(), device) {
            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(TAG, "setupDataSets() - ");
                // The data set keeps the bar page's colour, label and axis side.
                // It is registered in setupDataSets, as on the other line pages.
                addDataSetFromResource(StringRes.solarPowerLabel, Color.parseColor("#ffffb300"), YAxis.AxisDependency.RIGHT, ChartStyles.solarPowerStyle);
            }

            @Override
            protected String getLogTag() {
                return TAG;
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // The fourth argument is passed as null; only the unit string "W" is supplied for
                // the marker text.
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null, "W");
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry historyEntry) {
                // Unlike the bar page, getMaxSolarW is handed to addValues as is, without a float
                // conversion here.
                return addValues(historyEntry.getEntryTime(),historyEntry.getMaxSolarW());
            }
        };
        FileLogger.debugFormat(TAG, "onCreateView() - finished");
        // The chart is registered with the base fragment before it becomes the returned view.
        setChart(chart);
        return chart;

    }

    @Override
    public CharSequence getTitle() {
        return "W";
    }
}
