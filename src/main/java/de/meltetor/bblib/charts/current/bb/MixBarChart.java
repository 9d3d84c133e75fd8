/*
 * Bar chart of the accumulated totals in a device's latest record, one bar per quantity, rebuilt
 * in full whenever a record arrives. The bar count depends on the model and on the per-device
 * booster preference: basic models show two bars, others five, or six with a booster. The labels
 * in createData, the colours in setupDataSets and getVisibleXRangeMaximum have to agree with the
 * positions addEntryIfValid fills. Data comes through the shared current-chart receiver or
 * loadEntries, which reads only the newest event; deletions are ignored and move and zoom requests
 * only log.
 */
package de.meltetor.bblib.charts.current.bb;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import app.database.CacheDatabase;
import app.database.CurrentTableHelper.CurrentRecord;

import de.meltetor.bblib.charts.BaseBarChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;
import de.meltetor.bblib.charts.ChartListener;
import de.meltetor.bblib.charts.ChartReceiver;
import de.meltetor.bblib.charts.current.CurrentChartReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import app.base.BleDevice;
import lib.R;

import app.solar.DeviceStatus;

import app.logging.AppUtils;
import app.logging.FileLogger;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class MixBarChart extends BaseBarChart implements ChartListener
{
    private BleDevice dataSource;
    /**
     * Read from the theme in the constructor and used for the no-data text and the value labels.
     */
    private int textColor;

    public MixBarChart(Context context, BleDevice dataSource)
    {
        super(context);

        this.dataSource = dataSource;
        textColor = AppUtils.getThemeColor(context, R.attr.chartTextColor);

        // Runs after textColor is set, since initChart needs it.
        initChart();
    }

    private boolean addEntryIfValid(CurrentRecord current)
    {
        if (current == null) {
            return false;
        }

        DeviceStatus data = current.reading;

        if (data == null) {
            return false;
        }

        // The single data set is emptied first, so each record replaces every bar instead of
        // appending to them.
        getDataSet(0).clear();

        if (dataSource.isBasicModel()) {
            // Basic models fill only positions 0 and 1.
            addBarValue(0, data.getBatteryTotCharge());
            addBarValue(1, data.getBatteryTotDisCharge());
        }
        else {
            Double solarVal = data.getSolarTotCharge();
            addBarValue(0, solarVal);

            Double inSocVal = null;
            // Next free position: it shifts by one when a booster bar takes position 1, so the
            // bars end at 4 without a booster and at 5 with one.
            int positionCount = 1;
            // This flag must match the value createData and setupDataSets saw, so bars, labels and
            // colours line up by position.
            boolean isBoosterConnected = prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + dataSource.getAddress(),
                    false);

            if (isBoosterConnected) {
                inSocVal = data.getBoosterTotCharge();
                addBarValue(positionCount++, inSocVal);
            }

            Double extSocVal = data.getBatteryTotExtCharge();
            addBarValue(positionCount++, extSocVal);

            Double inBattVal = data.getBatteryTotCharge();
            addBarValue(positionCount++, inBattVal);

            Double outSocVal = data.getBatteryTotDisCharge();
            addBarValue(positionCount++, outSocVal);

            // Starts at 0 so the last bar always exists, even when a total it needs is missing.
            Double vpVal = 0d;

            // Example: ext 2, discharge 5, charge 3, solar 4, no booster gives 2 + 5 - 3 + 4 = 8,
            // and max(5, 8) keeps 8; without solar the sum is 4 and the bar shows 5, since the
            // result never falls below the discharge total.
            if ((extSocVal != null) && (outSocVal != null) && (inBattVal != null)) {
                vpVal = extSocVal + outSocVal - inBattVal;

                if (solarVal != null) {
                    vpVal += solarVal;
                }

                if (inSocVal != null) {
                    vpVal += inSocVal;
                }

                vpVal = Math.max(outSocVal, vpVal);
            }

            // The last bar takes the current position without incrementing it.
            addBarValue(positionCount, vpVal);
        }

        // Any record with a non-null reading counts as added, even when every total is null and
        // all bars are 0.
        return true;
    }

    private void addBarValue(int position, Double value)
    {
       BarEntry entry;

        // A missing value becomes a zero-height bar, so there is still one bar per position and
        // the labels stay aligned.
        if (value != null) {
            entry = new BarEntry(position, value.floatValue());
            getDataSet(0).addEntry(entry);
        }
        else {
            entry = new BarEntry(position, 0.0f);
            getDataSet(0).addEntry(entry);
        }
    }

    @Override
    public void moveViewToX(float xValue)
    {
        // Only logs, so the bar chart keeps its viewport when asked to move.
        FileLogger.debugFormat(getLogTag(),
                "moveViewToX() - doing nothing");
    }

    @Override
    public void onDataReceived(Serializable data) {
        CurrentRecord current = (CurrentRecord) data;
        boolean added = addEntryIfValid(current);

        if (added) {
                refreshChart();
        }
    }

    @Override
    public void onEntriesDeleted(Date lowestDate, int entriesAfter) {

    }

    /**
     * Shows the latest row of the cache again.
     */
    @Override
    public void onReadFinished() {
        loadEntries(null);
    }

    @Override
    public void zoomToCenter(float scaleX, float scaleY)
    {
        FileLogger.debugFormat(getLogTag(),
                "zoomToCenter() - doing nothing");
    }

    @Override
    public void synchronizeViewport()
    {
        FileLogger.debugFormat(getLogTag(),
                "synchronizeViewport() - ");

        // Defaults to on; the x animation runs for 500 * 4 = 2000 ms.
        boolean useAnimation = prefs.getBoolean("pref_key_animation", true);

        if (useAnimation) {
            FileLogger.debugFormat(getLogTag()+getLogTag(),
                    "synchronizeViewport() - starting animation");

            animateX(500 * 4);
        }
        else {
            FileLogger.debugFormat(getLogTag()+getLogTag(),
                    "synchronizeViewport() - invalidating");
            invalidate();
        }
    }

    @Override
    protected int loadEntries(Date newestDate) {
        FileLogger.debugFormat(getLogTag(),
                "addEntriesFromDatabase() - ");

        CacheDatabase db = CacheDatabase.getInstance();
        // newestDate is not used: only the device's newest event is read, so the result is 0 or 1.
        int addedCount = 0;

        // Daten laden
        CurrentRecord tmpResult = db.getLatestEvent(dataSource.getAddress());

        // aktuelle Daten hinzufügen
        if (tmpResult != null) {
                boolean addResult = addEntryIfValid(tmpResult);

                if (addResult) {
                    addedCount++;

                    // The chart is refreshed only when the record was accepted.
                    refreshChart();
                }
        }

        return addedCount;
    }

    @Override
    public ChartReceiver getBroadcastReceiver() {
        FileLogger.debugFormat(getLogTag(),
                "getBroadcastReceiver() - ");

        return new CurrentChartReceiver(this);
    }

    @Override
    protected int getVisibleXRangeMaximum()
    {
        int count;

        // Matches the bar count of addEntryIfValid: 2 for basic models, 5 otherwise, 6 with a
        // booster.
        if (dataSource.isBasicModel()) {
            count = 2;
        }
        else {
            count = 5;
            if (prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + dataSource.getAddress(),
                    false)) {
                count++;
            }
        }

        return count;
    }

    @Override
    protected int getVisibleXRangeMinimum() {
        // Minimum equals maximum, so all bars stay in view and the range cannot be zoomed.
        return getVisibleXRangeMaximum();
    }

    @Override
    public void createData()
    {
        FileLogger.debugFormat(getLogTag(),
                "initChart() - ");

        // Reapplies the chart settings before the new data set and data are installed.
        initChart();
        setupDataSets();
        data = new BarData(dataSets);

        setData(data);
        // Set here, so onChartStart skips reloading until onChartStop clears the flag.
        dataLoaded = true;

        ArrayList<String> labels = new ArrayList<>();

        if (dataSource.isBasicModel()) {
            labels.add(getContext().getString(
                    R.string.v_pannel));
            labels.add(getContext().getString(
                    R.string.in_battery));
        }
        else {
            labels.add(getContext().getString(
                    R.string.sol_soc));
            boolean isBoosterConnected = prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + dataSource.getAddress(),
                    false);

            if (isBoosterConnected) {
                labels.add(getContext().getString(
                        R.string.boost_soc));
            }

            labels.add(getContext().getString(
                    R.string.ext_soc));
            labels.add(getContext().getString(
                    R.string.v_pannel));
            labels.add(getContext().getString(
                    R.string.in_battery));
            labels.add(getContext().getString(
                    R.string.out_soc));
        }

        // IndexAxisValueFormatter shows labels[i] at bar position i, so the list must follow the
        // order of addEntryIfValid.
        getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels));
    }

    @Override
    public void onChartStart()
    {
        FileLogger.debugFormat(getLogTag(),
                "onStart() - ");

        // Loads the latest record only when the data is not marked as loaded.
        if (!dataLoaded) {
            loadEntries(null);
        }
    }

    @Override
    public void onChartStop()
    {
        FileLogger.debugFormat(getLogTag(),
                "onStop() - ");

        // Clearing the flag makes the next onChartStart read the latest record again.
        dataLoaded = false;
    }

    @Override
    protected void initChart()
    {
        FileLogger.debugFormat(getLogTag(),
                "setupChart() - ");

        super.initChart();

        setNoDataText(getContext().getString(R.string.loading_data));
        setNoDataTextColor(textColor);

        // Scaling, pinch zoom and highlighting are all off, so the chart is a fixed overview.
        setScaleEnabled(false);

        Legend legend = getLegend();
        legend.setEnabled(true);
        legend.setFormSize(0);

        getDescription().setEnabled(false);

        setHighlightPerDragEnabled(false);
        setHighlightPerTapEnabled(false);

        getAxisLeft().setDrawLabels(false);

        AxisBase rightAxis = getAxisRight();
        rightAxis.setDrawLabels(true);
        // Bars start at zero on the right axis, which the data set is bound to.
        rightAxis.setAxisMinimum(0f);

        setPinchZoom(false);

        AxisBase xAxis = getXAxis();
        xAxis.setGranularityEnabled(true);
        // Granularity 1 keeps x labels at whole positions, one per bar.
        xAxis.setGranularity(1f);

    }

    @Override
    public BaseXAxisValueFormatter getBaseXAxisValueFormatter() {
        // No time formatter is used: the x axis gets the index labels set in createData.
        return null;
    }

    @Override
    protected void setupDataSets()
    {
        FileLogger.debugFormat(getLogTag(),
                "setupDataSets() - ");

        BarDataSet barDataSet = new BarDataSet(new ArrayList<>(),
                getContext().getString(R.string.a_h));

        barDataSet.setValueTextColor(textColor);
        if (dataSource.isBasicModel()) {
            // Colours apply by bar index: two for basic models, six with a booster and five
            // without, in the same order as the bars.
            barDataSet.setColors(Color.GREEN, Color.RED);
        }
        else {
            boolean boosterConnected = prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + dataSource.getAddress(), false);
            if (boosterConnected)
            {
                barDataSet.setColors(Color.YELLOW, Color.GREEN, Color.GRAY, Color.BLUE,
                        Color.CYAN, Color.RED);
            }
            else
            {
                barDataSet.setColors(Color.YELLOW, Color.GRAY, Color.BLUE,
                        Color.CYAN, Color.RED);
            }
        }


        barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        barDataSet.setValueTextSize(getTextSize());
        // Werte mit einer Nachkommastelle anzeigen
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // One decimal in the default locale, padded to at least two characters: 3.14
                // becomes "3.1".
                return String.format("%2.1f", value);
            }
        });


        addDataSet(barDataSet);
    }

    @Override
    protected boolean getForceLabelCount() {
        return true;
    }

    @Override
    protected int getLabelCount() {
        return 0;
    }

    @Override
    protected String getLogTag() {
        return "MixBarChart";
    }

    public void refreshChart() {
        // Without bar data only a redraw is requested.
        if (getBarData() != null) {
            getBarData().notifyDataChanged();
            notifyDataSetChanged();
        }

        invalidate();
    }
}
