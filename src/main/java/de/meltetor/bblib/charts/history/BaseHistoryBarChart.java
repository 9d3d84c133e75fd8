/*
 * Abstract bar chart that shows cached hourly history of one device and refreshes itself when a
 * history read ends. A HistoryBroadcastReceiver from getBroadcastReceiver forwards the start and
 * finish broadcasts to the two listener methods. On finish, the chart takes the last date already
 * plotted and starts an AddDatabaseEntriesTask from that date. loadEntries reads the hours after a
 * date from CacheDatabase and feeds each one to the subclass's addHistoryEntry. Subclasses also
 * build their bar sets in setupDataSets, using the createDataSet helpers, and supply the marker.
 */
package de.meltetor.bblib.charts.history;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import app.base.BleDevice;
import app.base.StringRes;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis.AxisDependency;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import app.database.CacheDatabase;

import de.meltetor.bblib.charts.BaseBarChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;
import de.meltetor.bblib.charts.ChartReceiver;

import app.logging.FileLogger;

import app.solar.HistoryEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Bar chart of hourly history entries for one device. Subclasses supply the data sets, the marker
 * and the per-entry mapping in addHistoryEntry.
 */
public abstract class BaseHistoryBarChart extends BaseBarChart implements HistoryReadListener {

    /**
     * Only its address is used, as the key for database reads.
     */
    private BleDevice device;

    /**
     * Bound to this chart so that the formatter can ask for the lowest visible x when it labels
     * the axis.
     */
    protected BaseXAxisValueFormatter xAxisFormatter = new HistoryDateAxisFormatter(this);

    public BaseHistoryBarChart(Context context, BleDevice device) {
        super(context);
        this.device = device;

        // initChart runs inside the constructor and calls getChartMarkerView, so subclass
        // overrides of either must not depend on subclass fields that are assigned later.
        initChart();
    }

    @Override
    public void onHistoryReadStarted() {
        FileLogger.debugFormat("BaseHistoryBarChart|"+ getLogTag(), "processReadStarted() - ");
        Toast.makeText(getContext(), StringRes.historyReadStarted, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onHistoryReadFinished() {
        FileLogger.debugFormat("BaseHistoryBarChart|"+ getLogTag(), "processReadFinished() - ");
        Toast.makeText(getContext(), StringRes.historyReadFinished, Toast.LENGTH_LONG).show();

        // The highest x in the first data set is turned back into a date so that only newer hours
        // are requested.
        Date lastEntryDate = getBaseXAxisValueFormatter().toDate(getDataSet(0).getXMax());
        if (lastEntryDate == null) {
            // toDate returns null without a start date; the epoch then serves as a lower bound
            // that lets every cached hour qualify.
            lastEntryDate = new Date(0);
        }

        loadTask = new AddDatabaseEntriesTask();
        loadTask.execute(lastEntryDate);
    }


    @Override
    protected int loadEntries(Date afterDate) {
        SortedMap<Date, HistoryEntry> tmpResults = CacheDatabase.getInstance().getHoursAfter(device.getAddress(), afterDate);
        FileLogger.debugFormat("BaseHistoryBarChart|"+getLogTag(), String.format("addEntriesFromDatabase() - size of tmpResults=%d", tmpResults.size()));

        if (tmpResults.isEmpty()) {
            return 0;
        }

        int counter = 0;
        // Returns how many entries addHistoryEntry accepted. A cancelled task stops the loop early
        // and the partial count is returned.
        for (HistoryEntry lHistoryEntry : tmpResults.values()) {
            // loadTask can be null when this runs outside a task, and then cancellation is not
            // checked.
            if (loadTask != null) {
                if (loadTask.isCancelled()) {
                    FileLogger.debugFormat("BaseHistoryBarChart|" + getLogTag(), "addEntriesFromDatabase() - interrupted");
                    return counter;
                }
            }

            // Entries that addHistoryEntry rejects are skipped and not counted.
            if (addHistoryEntry(lHistoryEntry)) {
                counter++;
            }
        }

        FileLogger.debugFormat("BaseHistoryBarChart|" + getLogTag(), String.format("addEntriesFromDatabase() - added %d entries from database", counter));

        return counter;
    }

    @Override
    public BaseXAxisValueFormatter getBaseXAxisValueFormatter() {
        return xAxisFormatter;
    }

    @Override
    public ChartReceiver getBroadcastReceiver() {
        FileLogger.debugFormat("BaseHistoryBarChart|"+ getLogTag(), "getBroadcastReceiver() - ");
        return new HistoryBroadcastReceiver(this);
    }

    @Override
    public void createData() {
        // setupDataSets must fill dataSets before BarData wraps that list.
        setupDataSets();

        data = new BarData(dataSets);
        getXAxis().setValueFormatter(xAxisFormatter);
    }


    @Override
    protected int getVisibleXRangeMinimum() {
        // Bounds of the visible range in x units; HistoryDateAxisFormatter reads one unit as one
        // day, so from 10 to 50 days.
        return 10;
    }

    @Override
    protected int getVisibleXRangeMaximum() {
        return 50;
    }

    @Override
    protected void initChart() {
        FileLogger.debugFormat("BaseHistoryBarChart|" + getLogTag(), "setupChart() - ");

        super.initChart();

        // setupChart in the line variant does the same; both y axes are switched off here, and
        // createDataSet enables only the side a data set uses.
        setNoDataText(getContext().getString(StringRes.noDataBarChart));
        setNoDataTextColor(Color.BLACK);
        getDescription().setEnabled(false);
        setDrawMarkers(true);
        setHighlightPerDragEnabled(true);
        setHighlightPerTapEnabled(true);
        this.getAxisLeft().setEnabled(false);
        this.getAxisRight().setEnabled(false);

        // Marker comes from the subclass hook and is tied to this chart before it is installed.
        MarkerView mv = getChartMarkerView();
        mv.setChartView(this);
        setMarker(mv);
    }

    public BarDataSet addDataSetFromResource(int aStringID, AxisDependency axis, boolean startAtZero) {
        String xAxisLabel = getContext().getString(aStringID);
        return addDataSet(xAxisLabel, axis, startAtZero);
    }

    /**
     * stackSize sets how many values each bar of this set holds; 1 gives plain bars.
     */
    public BarDataSet addMultiDataSetFromResource(int aStringID, AxisDependency axis, boolean startAtZero, int stackSize) {
        String xAxisLabel = getContext().getString(aStringID);
        return createDataSet(xAxisLabel, axis, startAtZero, stackSize);
    }

    public BarDataSet addDataSet(String label, AxisDependency axis, boolean startAtZero) {
        return createDataSet(label, axis, startAtZero, 1);
    }

    public BarDataSet createDataSet(String label, AxisDependency axis, boolean startAtZero, int stackSize) {
        // Replaces the shared entries list, so the most recently created set owns it afterwards.
        entries = new ArrayList<BarEntry>();
        // A stacked data set takes its stack size from a temporary first entry
        if (stackSize > 1) {
            float[] yVals = new float[stackSize];
            for (int i = 0; i < stackSize; i++) {
                yVals[i] = i;
            }
            BarEntry lDummy = new BarEntry(0, yVals);
            entries.add(lDummy);
        }

        // BarDataSet reads the stack size from the entries it is given; with stackSize 2 the dummy
        // holds {0, 1}, the set becomes 2-high, and the dummy is removed, leaving the set empty.
        BarDataSet lDataSet = new BarDataSet(entries, label);
        if (stackSize > 1) {
            entries.remove(0);
        }

        lDataSet.setAxisDependency(axis);
        AxisBase yAxis = getAxis(axis);
        yAxis.setEnabled(true);
        lDataSet.setDrawValues(false);
        if (startAtZero) {
            // Pins the axis floor at 0 so that bars are not cut off by an auto-scaled minimum.
            yAxis.setAxisMinimum(0f);
        }
        addDataSet(lDataSet);

        return lDataSet;
    }

    @Override
    protected int getLabelCount() {
        // At most 8 x labels, and the count is not forced, so the library may show fewer.
        return 8;
    }

    @Override
    protected boolean getForceLabelCount() {
        return false;
    }

    /**
     * Returns true when the entry was added; loadEntries counts only those.
     */
    public abstract boolean addHistoryEntry(HistoryEntry lHistoryEntry);

    protected abstract MarkerView getChartMarkerView();
}
