/*
 * Fragment that shows a device's battery voltage and current as two line series on opposite axes,
 * using an anonymous BaseCurrentLineChart built the first time its view is created and registered
 * as the fragment's chart.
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

public class BatteryFragment extends BaseLineChartFragment
{
    @Override
    protected String getFragmentLogTag()
    {
        return "BatteryFragment";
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

        // device is the fragment's own field; the anonymous subclass supplies the marker, the two
        // series and the mapping from a record to values.
        BaseCurrentLineChart batteryChart = new BaseCurrentLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return BatteryFragment.this.getFragmentLogTag();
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

                // Voltage first on the left axis, current second on the right; addRecord passes
                // its values in the same order.
                addLineDataSetFromResource(R.string.v_bat, Color.parseColor("#ffa4c639"), YAxis.AxisDependency.LEFT,
                        R.drawable.fill_green);
                addLineDataSetFromResource(R.string.a_bat, Color.BLACK, YAxis.AxisDependency.RIGHT,
                        R.drawable.fill_black);

            }

            @Override
            public boolean addRecord(CurrentRecord current) {
                // reading is non-null here because tryAddEntry drops records with a null reading
                // before calling addRecord.
                DeviceStatus data = current.reading;
                // Without a current value only the voltage is handed to addValues, so the record
                // is still offered to the chart.
                if (data.getBatteryActCurrent() == null) return addValues(current.entryTime, data.getBatteryActVoltage());
                return addValues(current.entryTime, data.getBatteryActVoltage(),
                        data.getBatteryActCurrent());
            }
        };

        FileLogger.debugFormat(getFragmentLogTag(),
                "onCreateView() - finished");

        // Registers the chart with the fragment before it becomes the returned view.
        setChart(batteryChart);
        return batteryChart;
    }

    @Override
    public CharSequence getTitle()
    {
        return "V/A Bat";
    }

}
