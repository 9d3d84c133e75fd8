/*
 * Fragment that shows a device's booster input voltage, output voltage and output current as line
 * series, using an anonymous BaseCurrentLineChart built the first time its view is created.
 */
package de.meltetor.bblib.charts.current.bb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.database.CurrentTableHelper.CurrentRecord;

import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import lib.R;

import app.solar.DeviceStatus;

import app.logging.FileLogger;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class BoosterFragment extends BaseLineChartFragment
{
    @Override
    protected String getFragmentLogTag()
    {
        return "BoosterFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState)
    {
        FileLogger.debugFormat(getFragmentLogTag(),
                "onCreateView() - ");

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // When getView() yields a view, it is returned as is and no new chart is built.
        view = getView();

        if (view != null) {
            FileLogger.debugFormat(getFragmentLogTag(),
                    "onCreateView() - returning already existing View");
            return view;
        }

        FileLogger.debugFormat(getFragmentLogTag(),
                "createView() - ");

        // The anonymous subclass supplies the marker, the three series and how a record maps onto
        // them.
        BaseCurrentLineChart boosterChart = new BaseCurrentLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return BoosterFragment.this.getFragmentLogTag();
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new LineChartMarker(this, getContext(), R.layout.chart_marker,
                        null);
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat(getLogTag(),
                        "setupDataSets() - ");

                // Both voltages share the left axis so they use one scale; the current gets the
                // right axis.
                addLineDataSetFromResource(R.string.v_boost_in, Color.parseColor("#ffa4c639"),
                        YAxis.AxisDependency.LEFT,
                        R.drawable.fill_green);
                addLineDataSetFromResource(R.string.v_boost_out, Color.BLUE, YAxis.AxisDependency.LEFT,
                        R.drawable.fill_blue);

                addLineDataSetFromResource(R.string.a_boost, Color.BLACK, YAxis.AxisDependency.RIGHT,
                        R.drawable.fill_black);
            }

            @Override
            public boolean addRecord(CurrentRecord current) {
                // reading is non-null here because tryAddEntry filters null readings before
                // calling addRecord.
                DeviceStatus data = current.reading;
                // All three getters are passed even when they return null, in the same order as
                // the series in setupDataSets.
                return addValues(current.entryTime, data.getBoosterInpVoltage(),
                        data.getBoosterOutVoltage(), data.getBoosterOutCurrent());
            }
        };

        FileLogger.debugFormat(getFragmentLogTag(),
                "onCreateView() - finished");
        // Registers the chart with the fragment before it becomes the returned view.
        setChart(boosterChart);
        return boosterChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "Booster";
    }

}
