/*
 * Base for line charts that plot a device's current readings over time. Records arrive one at a
 * time through the receiver from getBroadcastReceiver (onDataReceived) or in bulk from the cache
 * database (loadDatabaseEntries), and both paths go through tryAddEntry, which optionally smooths
 * the reading and hands it to the subclass's addRecord. Subclasses build their series in
 * setupDataSets with addLineDataSet, which also switches on the labels of the axis each series
 * uses. The smoothing flag follows preference changes at once, while the recording frequency is
 * reread only in handleStart and then picks the initial visible x range.
 */
package de.meltetor.bblib.charts.current;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.components.MarkerView;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import app.database.CacheDatabase;
import app.database.CurrentTableHelper.CurrentRecord;

import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;
import de.meltetor.bblib.charts.ChartListener;
import de.meltetor.bblib.charts.ChartReceiver;
import de.meltetor.bblib.charts.YMinimumCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

import app.base.BleDevice;
import lib.R;

import app.solar.Smoother;

import app.logging.FileLogger;
import com.github.mikephil.charting.components.YAxis;

/**
 * Basisklasse für Liniendiagramme der aktuellen Messwerte eines Geräts. Neue Werte werden per
 * Broadcast empfangen, bei Bedarf geglättet und in die Datenmengen des Liniendiagramms
 * eingetragen.
 */
public abstract class BaseCurrentLineChart extends BaseLineChart implements ChartListener
{
    /**
     * Created in the field initializer, so it exists before setupChart runs from the constructor;
     * 1000 is passed on as dateToEpochDivisor.
     */
    protected BaseXAxisValueFormatter xAxisFormatter = new CurrentXAxisFormatter(this, 1000);
    private boolean smoothValues;
    /**
     * One instance serves every record from both the broadcast and the database path, in the order
     * the records are added.
     */
    private Smoother smoother;
    /**
     * Stays 0 until handleStart reads the preference, so getInitialVisibleXRange falls back to its
     * default before that.
     */
    private int recordingFrequency;
    private BleDevice dataSource;

    public BaseCurrentLineChart(Context context, BleDevice dataSource)
    {
        super(context);

        this.dataSource = dataSource;
        // Defaults to true, so smoothing is on unless the user switched it off; later changes
        // arrive through onSharedPreferenceChanged.
        smoothValues = preferences.getBoolean("pref_key_smoothValues", true);
        smoother = new Smoother();
        // Runs last so that dataSource and the smoother are already set; it calls
        // getChartMarkerView, which the subclass must be able to answer during construction.
        setupChart();
    }

    private int getRecordingFrequency()
    {
        // The preference is stored as a string and defaults to "360"; a stored value that is not a
        // number makes Integer.valueOf throw NumberFormatException.
        recordingFrequency = Integer.valueOf(preferences.getString("pref_key_recordFrequency",
                "360"));

        return recordingFrequency;
    }

    private boolean tryAddEntry(CurrentRecord current)
    {
        boolean added = false;

        // A null record or a null reading is skipped and reported as not added, so callers neither
        // refresh nor count it.
        if(current!=null && current.reading!=null) {

                if (smoothValues) {
                    // Overwrites the reading inside the record itself before addRecord sees it, so
                    // with smoothing on the subclass only ever gets the smoothed value.
                    current.reading = smoother.smooth(current.reading);
                }

                added = addRecord(current);

        }

        return added;
    }

    /**
     * Called only with a non-null record whose reading is non-null; the returned flag decides
     * whether the caller refreshes or counts the record.
     */
    public abstract boolean addRecord(CurrentRecord current);

    @Override
    public void onDataReceived(Serializable data)
    {
        // A payload of another type throws ClassCastException here; a missing payload is null and
        // tryAddEntry ignores it.
        CurrentRecord current = (CurrentRecord) data;

        if (tryAddEntry(current)) {
            // The chart is redrawn only when a point was actually added.
            refreshData();
        }

    }

    /**
     * Drops the chart's data and loads all rows of the cache again, sorted by time.
     */
    @Override
    public void onReadFinished()
    {
        handleStop();
        // handleStart rereads the recording frequency before the base class starts again.
        handleStart();
    }

    /**
     * Liest die Messwerte nach dem angegebenen Datum für das aktuelle Gerät aus der Datenbank
     * und trägt diese in die Datenmengen des Liniendiagramms ein.
     */
    @Override
    protected int loadDatabaseEntries(Date newestDate) {
        // Daten laden
        SortedMap<?, CurrentRecord> tmpResults = CacheDatabase.getInstance().getEventRecordsAfter(
                dataSource.getAddress(), newestDate);

        FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                String.format("addEntriesFromDatabase() - size of tmpResults=%d",
                        tmpResults.size()));


        // Nothing newer than newestDate: return 0 without touching the chart.
        if (tmpResults.isEmpty()) {
           return 0;
        }

        // aktuelle Daten hinzufügen
        int addedCount = 0;

        for (CurrentRecord current : tmpResults.values()) {

            // Read once into a local so the null check and isCancelled test the same task object.
            AsyncTask<?, ?, ?> task = databaseTask;
            if (task != null && task.isCancelled()) {
                FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                        "addEntriesFromDatabase() - interrupted");

                // A cancelled load stops between records and reports only the rows added so far.
                return addedCount;
            }

            if (tryAddEntry(current)) {
                // Only accepted records are counted; rows with a null reading are skipped
                // silently.
                addedCount++;
            }
        }

        FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                String.format("addEntriesFromDatabase() - added %d entries from database",
                        addedCount));

        return addedCount;
    }

    @Override
    public BaseXAxisValueFormatter getBaseXAxisValueFormatter()
    {
        return xAxisFormatter;
    }

    @Override
    public ChartReceiver getBroadcastReceiver()
    {
        FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                "getBroadcastReceiver() - ");

        return new CurrentChartReceiver(this);
    }

    @Override
    protected int getInitialVisibleXRange()
    {
        final int oneMinute = 60;
        final int sixMinutes = 360;
        final int oneMinuteSeconds = 60;
        final int oneHourSeconds = oneMinuteSeconds * 60;
        final int oneDaySeconds = oneHourSeconds * 24;
        final int oneWeekSeconds = oneDaySeconds * 7;
        final int oneMonthSeconds = oneDaySeconds * 30;
        int xrange;

        // The frequency value picks the window: 60 gives 86400, 360 gives 604800 and 3600 gives
        // 2592000; any other value, including the 0 before handleStart, gives 3600.
        switch (recordingFrequency) {
            case oneMinute:
                xrange = oneDaySeconds;
                break;
            case sixMinutes:
                xrange = oneWeekSeconds;
                break;
            case 3600:
                xrange = oneMonthSeconds;
                break;
            default:
                xrange = oneHourSeconds;
        }

        return xrange;
    }

    @Override
    public void createChartData()
    {
        // The data sets must exist first, since LineData is built from the dataSets list that
        // addLineDataSet fills.
        setupDataSets();
        chartData = new LineData(dataSets);

        // Binds the axis to the formatter that prints a weekday at the lowest visible x and a time
        // elsewhere.
        getXAxis().setValueFormatter(xAxisFormatter);

    }

    @Override
    public void handleStart()
    {
        FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                "onStart() - ");

        // Refreshes recordingFrequency so the value is current when the base class starts.
        getRecordingFrequency();
        super.handleStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

        // Only the smoothing flag is mirrored here; a changed recording frequency takes effect at
        // the next handleStart.
        if (key.equals("pref_key_smoothValues")) {
            smoothValues = preferences.getBoolean("pref_key_smoothValues", true);
        }

        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    protected void setupChart()
    {
        FileLogger.debugFormat("BaseCurrentLineChart|"+getLogTag(),
                "setupChart() - ");

        super.setupChart();

        setNoDataText(getContext().getString(R.string.loading_data));
        setNoDataTextColor(Color.BLACK);

        getDescription().setEnabled(false);

        setDrawMarkers(true);

        setHighlightPerDragEnabled(true);
        setHighlightPerTapEnabled(true);

        // Both axes start without labels; addLineDataSet turns on the side a series is bound to,
        // so an axis with no series stays unlabelled.
        getAxisLeft().setDrawLabels(false);

        getAxisRight().setDrawLabels(false);

        // custom LineChartMarkerView erstellen und setzen
        MarkerView lineChartMarkerView = getChartMarkerView();
        // The marker is attached to this chart before it is installed, so it can reach the chart
        // when drawn.
        lineChartMarkerView.setChartView(this);
        setMarker(lineChartMarkerView);
    }

    protected abstract MarkerView getChartMarkerView();

    public LineDataSet addLineDataSetFromResource(int label, int color, YAxis.AxisDependency axisDependency,
                                          int drawableRes)
    {
        return addLineDataSet(getContext().getString(label), color, axisDependency, drawableRes);
    }

    public LineDataSet addLineDataSet(String label, int color, YAxis.AxisDependency axisDependency, int drawableRes)
    {
        // an empty entry list to create the DataSet
        LineDataSet set = new LineDataSet(new ArrayList<>(), label);
        set.setColor(color);

        // A dependency other than LEFT or RIGHT, such as null, keeps the data set's own default
        // and switches on no axis labels.
        if (axisDependency == YAxis.AxisDependency.LEFT) {
            getAxisLeft().setDrawLabels(true);
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
        }
        else if (axisDependency == YAxis.AxisDependency.RIGHT) {
            getAxisRight().setDrawLabels(true);
            set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        }

        set.setDrawValues(false);
        set.setDrawCircles(true);
        set.setDrawCircleHole(false);
        set.setLineWidth(2f);
        set.setDrawFilled(true);
        set.setFillFormatter(new YMinimumCalculator());
        set.setFillDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
        set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        // Must happen inside setupDataSets, before createChartData wraps dataSets in LineData.
        addDataSet(set);

        return set;
    }

    @Override
    protected int getLabelCount() {
        return 5;
    }

    @Override
    protected int getVisibleXRangeMinimum()
    {
        return 10;
    }

        @Override
        protected boolean getForceLabelCount() {
            return true;
        }

}
