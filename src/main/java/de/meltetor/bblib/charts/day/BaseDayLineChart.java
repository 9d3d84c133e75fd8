/*
 * Abstract base for per-day line charts, filled with DayEntry rows for one device. The constructor
 * runs setupChart. loadDatabaseEntries pulls entries after a given date from CacheDatabase and
 * hands each to the subclass's addDayEntry. DayBroadcastReceiver forwards broadcasts: single
 * inserted entries are added and the chart refreshed, and the end of a day read restarts a
 * database load. That reload starts after the newest x value of the first data set. Subclasses
 * supply the marker, the data sets and the mapping from DayEntry to values.
 */
package de.meltetor.bblib.charts.day;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import app.base.BleDevice;
import app.base.StringRes;

import app.database.CacheDatabase;

import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;
import de.meltetor.bblib.charts.ChartListener;
import de.meltetor.bblib.charts.ChartReceiver;
import de.meltetor.bblib.charts.YMinimumCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

import app.logging.FileLogger;

import app.solar.DayEntry;
import androidx.core.content.ContextCompat;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public abstract class BaseDayLineChart extends BaseLineChart implements ChartListener, DayReadListener {

    /**
     * This initializer runs before the constructor body, so the formatter is already set when
     * setupChart is called from the constructor.
     */
    protected BaseXAxisValueFormatter xAxisFormatter = new DayXAxisValueFormatter(this, 60000);
    /**
     * The device is used here only for its address when querying the cache database.
     */
    private final BleDevice device;

    public BaseDayLineChart(Context context, BleDevice device) {
        super(context);
        // The device is assigned before setupChart runs.
        this.device = device;
        // setupChart runs inside the constructor. Subclass overrides it reaches, such as
        // getChartMarkerView, run before the subclass's own fields are initialized.
        setupChart();
    }

    @Override
    public void onReadStarted() {
        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "processReadStarted() - ");

        // This only shows a short toast; no data is loaded when a read starts.
        Toast.makeText(getContext(), StringRes.day_read_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onReadFinished() {
        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "processReadFinished() - ");

        Toast.makeText(getContext(), StringRes.day_read_finished, Toast.LENGTH_LONG).show();
        // Without a first data set, everything is read from Date(0). Otherwise the read starts at
        // the date the formatter derives from the data set's getXMax() value.
        IDataSet dataSet = getDataSetAt(0);
        if (dataSet == null) {
// restart
            databaseTask = new AddDatabaseEntriesTask();
            databaseTask.execute(new Date(0));
        } else {
            Date date = getBaseXAxisValueFormatter().toDate(dataSet.getXMax());
            // A null date from the formatter falls back to the same epoch start used when no data
            // set exists.
            if (date == null)
                date = new Date(0);

// restart
            databaseTask = new AddDatabaseEntriesTask();
            databaseTask.execute(date);
        }
    }

    @Override
    public void onDataReceived(Serializable obj) {
        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "processInsert() - ");

        // The object is cast without a check, so anything other than a DayEntry throws a
        // ClassCastException.
        DayEntry dayEntry = (DayEntry) obj;
        // The chart is refreshed only when the subclass reports that the entry was added.
        if (addDayEntry(dayEntry))
            refreshData();
    }

    @Override
    protected int loadDatabaseEntries(Date latestEntryTime) {
        // The result is a SortedMap keyed by date, so the loop below adds entries in ascending
        // date order, oldest first.
        SortedMap<Date, DayEntry> tmpResults = CacheDatabase.getInstance().getDaysAfter(device.getAddress(), latestEntryTime);


        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), String.format("addEntriesFromDatabase() - size of tmpResults=%d", tmpResults.size()));
        // An empty result returns 0 before any logging of added entries.
        if (tmpResults.isEmpty())
            return 0;

        int addedEntries = 0;
        for (DayEntry dayEntry : tmpResults.values()) {
            // Cancellation is checked before each entry. An interrupted load returns only the
            // entries added so far.
            if (databaseTask != null && databaseTask.isCancelled()) {
                FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "addEntriesFromDatabase() - interrupted");
                return addedEntries;
            }

            // Only entries that addDayEntry accepts are counted, so the count can be lower than
            // the map size.
            if (addDayEntry(dayEntry))
                addedEntries++;
        }

        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), String.format("addEntriesFromDatabase() - added %d entries from database", addedEntries));

        return addedEntries;
    }

    @Override
    public BaseXAxisValueFormatter getBaseXAxisValueFormatter() {
        return xAxisFormatter;
    }

    @Override
    public ChartReceiver getBroadcastReceiver() {
        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "getBroadcastReceiver() - ");

        return new DayBroadcastReceiver(this, this);
    }

    @Override
    public void createChartData() {
        // add data for charts
        setupDataSets();

        // chartData wraps the data sets that setupDataSets just added. The day formatter is then
        // attached to the x axis.
        chartData = new LineData(dataSets);
        getXAxis().setValueFormatter(xAxisFormatter);
    }

    @Override
    protected void setupChart() {
        FileLogger.debugFormat("BaseDayLineChart|" + getLogTag(), "setupChart() - ");
        // The superclass setup runs first, and the settings below override it.
        super.setupChart();

// no data available
        setNoDataText(getContext().getString(StringRes.no_chart_data));
        setNoDataTextColor(Color.BLACK);

// remove description
        getDescription().setEnabled(false);

        setDrawMarkers(true);

// highlight entries on drag and on tap
        setHighlightPerDragEnabled(true);
        setHighlightPerTapEnabled(true);

        // Both axes start without labels. addLineDataSet turns labels back on for each axis that
        // receives a series, so an unused axis stays unlabeled.
        getAxisLeft().setDrawLabels(false);
        getAxisRight().setDrawLabels(false);

        getXAxis().setGranularityEnabled(true);
        // With a granularity of 1, labels fall only on whole x steps.
        getXAxis().setGranularity(1f);

        // A null marker from getChartMarkerView would fail here, because setChartView is called on
        // it directly.
        MarkerView marker = getChartMarkerView();
        marker.setChartView(this);
        setMarker(marker);
    }

    protected abstract MarkerView getChartMarkerView();

    @Override
    protected int getInitialVisibleXRange() {
        // This returns 3 * 96 = 288 x units.
        return 3 * 96;
    }

    @Override
    protected int getVisibleXRangeMinimum() {
        // Zooming in cannot show fewer than 60 x units.
        return 60;
    }

    @Override
    protected int getLabelCount() {
        return 7;
    }

    @Override
    protected boolean getForceLabelCount() {
        // Together with getLabelCount, this forces exactly 7 labels on the x axis.
        return true;
    }

    public abstract boolean addDayEntry(DayEntry dayEntry);

    public void addDataSet(int labelId, int lineColor, YAxis.AxisDependency axis, int imageId) {
        // The label resource is resolved to text, then the work is delegated to addLineDataSet.
        String label = getContext().getString(labelId);
        addLineDataSet(label, lineColor, axis, imageId);
    }

    public void addLineDataSet(String label, int lineColor, YAxis.AxisDependency whichYAxis, int imageId) {
        // Each series starts empty; subclasses append points through addDayEntry.
        LineDataSet lineDataSet = new LineDataSet(new ArrayList<>(), label);
        lineDataSet.setColor(lineColor);
        // Choosing an axis re-enables the labels that setupChart switched off for that axis.
        if (whichYAxis == YAxis.AxisDependency.LEFT)
            getAxisLeft().setDrawLabels(true);
        else
            getAxisRight().setDrawLabels(true);
        lineDataSet.setAxisDependency(whichYAxis);

        lineDataSet.setDrawValues(false);
        lineDataSet.setDrawCircles(true);
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setLineWidth(2f);
        lineDataSet.setDrawFilled(true);
        // The fill area is bounded by YMinimumCalculator, and the fill drawable comes from the
        // given image resource.
        lineDataSet.setFillFormatter(new YMinimumCalculator());
        lineDataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), imageId));
        // Lines are drawn with horizontal Bezier smoothing between points.
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);


        // The inherited addDataSet adds the series to the dataSets list, which createChartData
        // later wraps.
        addDataSet(lineDataSet);
    }
}
