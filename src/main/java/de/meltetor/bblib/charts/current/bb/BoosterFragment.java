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

public class BoosterFragment extends BaseLineChartFragment
{
    @Override
    protected String getLogTag()
    {
        return "BoosterFragment";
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

        BaseCurrentLineChart boosterChart = new BaseCurrentLineChart(w(), device) {

            @Override
            protected String getLogTag() {
                return BoosterFragment.this.getLogTag();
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

                // Three data sets are registered in this order, two on the left axis and one on
                // the right.
                addLineDataSetFromResource(R.string.v_boost_in, Color.parseColor("#ffa4c639"),
                        c1.j_2.a_2.LEFT,
                        R.drawable.fill_green);
                addLineDataSetFromResource(R.string.a_boost, Color.BLUE, c1.j_2.a_2.LEFT,
                        R.drawable.fill_blue);

                addLineDataSetFromResource(R.string.v_boost_out, Color.BLACK, c1.j_2.a_2.RIGHT,
                        R.drawable.fill_black);
            }

            @Override
            public boolean addRecord(CurrentRecord current) {
                // tryAddEntry has already rejected a null reading, so data is non-null here.
                SolarDataDeprectated data = current.reading;
                return addEntry(current.entryTime, data.getBoosterInpVoltage(),
                        data.getBoosterOutVoltage(), data.getBoosterOutCurrent());
            }
        };

        FileLogger.debugFormat(getLogTag(),
                "onCreateView() - finished");
        setChart(boosterChart);
        return boosterChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "Booster";
    }

}
