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

/**
 * Line-chart counterpart of SolarPowerBarFragment. It plots the same maximum solar power with the
 * same label, colour and axis side.
 */
public class SolarPowerLineFragment extends BaseLineChartFragment {


    private final String TAG="SolarPowerLineFragment";

    @Override protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(TAG, "onCreateView() - ");
        super.onCreateView(inflater, container, savedInstanceState);
        // A chart kept from an earlier call is returned unchanged, so its entries persist across
        // view recreation. super.onCreateView still runs first.
        View view=getChart();

        if(view!=null){
            FileLogger.debugFormat(TAG, "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(TAG, "createView() - ");
        BaseHistoryLineChart chart =new BaseHistoryLineChart(getContext(), device) {
            @Override
            protected void setupChart() {
                FileLogger.debugFormat(TAG, "setupDataSets() - ");
                // Here the data set is registered in setupChart, not setupDataSets as on the bar
                // page. It keeps that page's colour, label and axis side.
                addDataSetFromResource(StringRes.solarPowerLabel, Color.parseColor("#ffffb300"), c1.j_2.a_2.RIGHT, ChartStyles.solarPowerStyle);
            }

            @Override
            protected String getLogTag() {
                return TAG;
            }

            @Override
            protected c1.h_2 getChartMarkerView() {
                // The marker unit "W" matches the page title.
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null, "W");
            }

            @Override
            public boolean shouldAddEntry(HistoryEntry historyEntry) {
                // The boxed maximum goes to addEntry unconverted, unlike the bar page, which calls
                // floatValue() first.
                return addEntry(historyEntry.getEntryTime(),historyEntry.getMaxSolarW());
            }
        };
        FileLogger.debugFormat(TAG, "onCreateView() - finished");
        setChart(chart);
        return chart;

    }

    @Override
    public CharSequence getTitle() {
        return "W";
    }
}
