/*
 * Abstract line chart that shows cached hourly history of one device and reloads from the database
 * when a history read ends. A HistoryBroadcastReceiver from getBroadcastReceiver calls the two
 * listener methods. On finish, a new AddDatabaseEntriesTask starts from the last plotted date, or
 * from the epoch when nothing is plotted yet. loadDatabaseEntries reads the newer hours from
 * CacheDatabase and passes each to the subclass's addHistoryEntry. Subclasses create their lines
 * in setupDataSets with addLineDataSet or addDataSetFromResource and provide the marker.
 */
package de.meltetor.bblib.charts.history;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import app.base.BleDevice;
import app.base.StringRes;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis.AxisDependency;

import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineData;

import app.database.CacheDatabase;

import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;
import de.meltetor.bblib.charts.ChartReceiver;
import de.meltetor.bblib.charts.YMinimumCalculator;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;
import androidx.core.content.ContextCompat;

/**
 * Line chart of hourly history entries for one device. Subclasses create the lines in setupDataSets
 * and map entries in addHistoryEntry.
 */
public abstract class BaseHistoryLineChart extends BaseLineChart implements HistoryReadListener {

    /**
     * Only its address is used, as the key for database reads.
     */
    private BleDevice device;

    /**
     * Bound to this chart so that the formatter can read the lowest visible x while labelling.
     */
    protected BaseXAxisValueFormatter xAxisFormatter = new HistoryDateAxisFormatter(this);

    public BaseHistoryLineChart(Context context, BleDevice device) {
        super(context);
        this.device = device;
        // setupChart runs inside the constructor, so subclass overrides of it and of
        // getChartMarkerView run before any subclass field is assigned.
        setupChart();
    }

    @Override
    public void onHistoryReadStarted() {
        FileLogger.debugFormat("BaseHistoryLineChart|"+ getLogTag(), "processReadStarted() - ");
        Toast.makeText(getContext(), StringRes.historyReadStarted, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHistoryReadFinished() {
        FileLogger.debugFormat("BaseHistoryLineChart|"+ getLogTag(), "processReadFinished() - ");
        Toast.makeText(getContext(), StringRes.historyReadFinished, Toast.LENGTH_LONG).show();

        Date lastEntryDate;
        // No first data set yet means nothing is plotted, so loading starts from the epoch and
        // takes every cached hour.
        IDataSet dataSet = getDataSetAt(0);
        if (dataSet == null) {
            databaseTask = new AddDatabaseEntriesTask();
            databaseTask.execute(new Date(0));
        }
        else {
            // The largest x of the first line becomes the lower bound; a null from toDate, when
            // there is no start date, also falls back to the epoch.
            lastEntryDate = getBaseXAxisValueFormatter().toDate(dataSet.getXMax());
            if (lastEntryDate == null) {
                lastEntryDate = new Date(0);
            }

            databaseTask = new AddDatabaseEntriesTask();
            databaseTask.execute(lastEntryDate);
        }
    }

    /**
     * Returns how many entries addHistoryEntry accepted; when the running task is cancelled, it
     * stops and returns the partial count.
     */
    @Override
    protected int loadDatabaseEntries(Date afterDate) {
        SortedMap<Date, HistoryEntry> tmpResults = CacheDatabase.getInstance().getHoursAfter(device.getAddress(), afterDate);
        FileLogger.debugFormat("BaseHistoryLineChart|"+getLogTag(), String.format("addEntriesFromDatabase() - size of tmpResults=%d", tmpResults.size()));

        if (tmpResults.isEmpty()) {
            return 0;
        }

        int counter = 0;
        for (HistoryEntry lHistoryEntry : tmpResults.values()) {
            // databaseTask may be null when this is called outside a task, and then the loop runs
            // to the end.
            if (databaseTask != null) {
                if (databaseTask.isCancelled()) {
                    FileLogger.debugFormat("BaseHistoryLineChart|" + getLogTag(), "addEntriesFromDatabase() - interrupted");
                    return counter;
                }
            }

            if (addHistoryEntry(lHistoryEntry)) {
                counter++;
            }
        }

        FileLogger.debugFormat("BaseHistoryLineChart|" + getLogTag(), String.format("addEntriesFromDatabase() - added %d entries from database", counter));

        return counter;
    }

    @Override
    public BaseXAxisValueFormatter getBaseXAxisValueFormatter() {
        return xAxisFormatter;
    }

    @Override
    public ChartReceiver getBroadcastReceiver() {
        FileLogger.debugFormat("BaseHistoryLineChart|"+ getLogTag(), "getBroadcastReceiver() - ");
        return new HistoryBroadcastReceiver(this);
    }

    @Override
    public void createChartData() {
        // setupDataSets must add the data sets before LineData wraps dataSets.
        setupDataSets();

        chartData = new LineData(dataSets);
        getXAxis().setValueFormatter(xAxisFormatter);
    }

    @Override
    protected int getVisibleXRangeMinimum() {
        // At least 10 x units stay visible; HistoryDateAxisFormatter reads one unit as one day.
        return 10;
    }

    @Override
    protected void setupChart() {
        FileLogger.debugFormat("BaseHistoryLineChart|" + getLogTag(), "setupChart() - ");
        super.setupChart();

        setNoDataText(getContext().getString(StringRes.noDataLineChart));
        setNoDataTextColor(Color.BLACK);
        getDescription().setEnabled(false);
        setDrawMarkers(true);
        setHighlightPerDragEnabled(true);
        setHighlightPerTapEnabled(true);
        // Both y axes start off; addLineDataSet re-enables the side each line depends on.
        this.getAxisLeft().setEnabled(false);
        this.getAxisRight().setEnabled(false);
        this.getXAxis().setGranularityEnabled(true);
        // A granularity of 1 keeps x labels on whole units, which toDate turns into whole days.
        this.getXAxis().setGranularity(1f);

        // The marker comes from the subclass hook and is tied to this chart before it is
        // installed.
        MarkerView mv = getChartMarkerView();
        mv.setChartView(this);
        setMarker(mv);
    }

    @Override
    protected int getLabelCount() {
        return 8;
    }

    @Override
    protected boolean getForceLabelCount() {
        return false;
    }

    @Override
    protected int getInitialVisibleXRange() {
        // On first display, 50 x units are shown.
        return 50;
    }

    /**
     * Resolves the label from a string resource and otherwise behaves like addLineDataSet.
     */
    public void addDataSetFromResource(int xAxisLabelResourceId, int color, AxisDependency axis, int fillColorResourceId) {
        String xAxisLabel = getContext().getString(xAxisLabelResourceId);
        addLineDataSet(xAxisLabel, color, axis, fillColorResourceId);
    }

    public void addLineDataSet(String xAxisLabel, int color, AxisDependency axis, int fillColorResourceId) {
        // Each line starts with its own empty list; entries are added later by the values helpers.
        LineDataSet entryDataSet = new LineDataSet(new ArrayList<>(), xAxisLabel);
        entryDataSet.setColor(color);
        // Only the side a line uses is enabled, because setupChart switches both off.
        if (axis == AxisDependency.LEFT) {
            getAxisLeft().setEnabled(true);
        }
        else {
            getAxisRight().setEnabled(true);
        }
        entryDataSet.setAxisDependency(axis);
        entryDataSet.setDrawValues(false);
        entryDataSet.setDrawCircles(true);
        entryDataSet.setDrawCircleHole(false);
        entryDataSet.setLineWidth(2f);
        // -1 means: no filled area below the line
        if (fillColorResourceId != -1) {
            entryDataSet.setDrawFilled(true);
            // The fill boundary comes from YMinimumCalculator instead of the library default.
            entryDataSet.setFillFormatter(new YMinimumCalculator());
            entryDataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), fillColorResourceId));
        }
        entryDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        addDataSet(entryDataSet);
    }

    /**
     * Returns true when the entry was added; only those are counted by loadDatabaseEntries.
     */
    public abstract boolean addHistoryEntry(HistoryEntry lHistoryEntry);

    protected abstract MarkerView getChartMarkerView();
}
