package de.meltetor.bblib.charts.current.bb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import db.CurrentTableHelper.CurrentRecord;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import lib.R;

import solar.SolarDataDeprectated;

import app.logging.FileLogger;

public class BatteryFragment extends BaseLineChartFragment
{
    @Override
    protected String getLogTag()
    {
        return "BatteryFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
    {
        FileLogger.debugFormat(getLogTag(),
                "onCreateView() - ");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When Z() yields a view, it is returned as is and no new chart is built.
        view = Z();

        if (view != null) {
            FileLogger.debugFormat(getLogTag(),
                    "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getLogTag(),
                "createView() - ");

        BaseCurrentLineChart batteryChart = new BaseCurrentLineChart(w(), device) {

            @Override
            protected String getLogTag() {
                return BatteryFragment.this.getLogTag();
            }

            @Override
            protected c1.h_2 getChartMarkerView() {
                return new LineChartMarker(this, getContext(), R.layout.chart_marker,
                        null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(getLogTag(),
                        "setupDataSets() - ");

                // Two data sets: voltage on the left axis and current on the right. addEntry
                // receives voltage and then current.
                addLineDataSetFromResource(R.string.v_bat, Color.parseColor("#ffa4c639"), c1.j_2.a_2.LEFT,
                        R.drawable.fill_green);
                addLineDataSetFromResource(R.string.a_bat, Color.BLACK, c1.j_2.a_2.RIGHT,
                        R.drawable.fill_black);

            }

            @Override
            public boolean addRecord(CurrentRecord current) {
                // tryAddEntry has already rejected a null reading, so data is non-null here.
                SolarDataDeprectated data = current.reading;
                return addEntry(current.entryTime, data.getBatteryActVoltage(),
                        data.getBatteryActCurrent());
            }
        };

        FileLogger.debugFormat(getLogTag(),
                "onCreateView() - finished");

        setChart(batteryChart);
        return batteryChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "V/A Bat";
    }

}
