/*
 * Base for time-series line charts whose x-axis counts time units since a start date held by
 * BaseXAxisValueFormatter. Entries arrive through addValues, one value per data set per date,
 * either from a background AsyncTask that calls the subclass's loadDatabaseEntries or from other
 * callers. They appear once refreshData or the task's onPostExecute hands them to the chart with
 * setData. handleStart, handleStop and the task's callbacks share the dataLoaded and
 * addingFromDatabase flags: stopping drops all data so the next start reloads it, and
 * synchronizeViewport does nothing while a load runs. The viewport either fits a subclass-defined
 * range at the newest data or restores a scale and left edge saved in shared preferences.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.base.ColorResIds;
import app.base.ThemeColorAttrs;
import app.logging.AppUtils;
import app.logging.FileLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import androidx.core.content.res.ResourcesCompat;
import com.github.mikephil.charting.utils.Utils;

/**
 * Subclasses supply the axis formatter, label limits, data set setup and the database load; this
 * class handles the stored data, the viewport, text styling and the lifecycle.
 */
public abstract class BaseLineChart extends LineChart
        implements SharedPreferences.OnSharedPreferenceChangeListener, ViewportSynchronizable {

    /**
     * Only used to format dates in the verbose log output of addValues.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat();
    /**
     * Sets registered through addDataSet; applyTextSize and applyTextColor style only these, and
     * handleStop resets the list to null.
     */
    protected ArrayList<ILineDataSet> dataSets;
    /**
     * Null until addValues first calls createChartData, and set back to null when the chart is
     * stopped or every data set has been trimmed away.
     */
    protected LineData chartData;
    /**
     * Most recent loading task; handleStop cancels it, and its onCancelled resets the chart only
     * while it is still this task.
     */
    protected AddDatabaseEntriesTask databaseTask;
    /**
     * True once chartData was handed to the chart with setData or the background load returned
     * entries; while false, handleStart loads from the database and refreshData calls setData.
     */
    protected boolean dataLoaded;
    protected SharedPreferences preferences;
    private int textSize;
    /**
     * True from the task's onPreExecute until its onPostExecute, its cancel or handleStop;
     * synchronizeViewport returns early while it is set.
     */
    private boolean addingFromDatabase;
    private int backgroundColor;
    /**
     * Resolved once from the theme in the constructor.
     */
    private final int textColor;

    /**
     * Returns null for an empty set, which ends the trimming loop in onEntriesDeleted.
     */
    private Entry getFirstEntry(ILineDataSet set) {
        if (set.getEntryCount() == 0) return null;
        return set.getEntryForIndex(0);
    }

    public abstract ChartReceiver getBroadcastReceiver();

    public abstract BaseXAxisValueFormatter getBaseXAxisValueFormatter();

    /**
     * Number of x units shown when the viewport is fitted rather than restored;
     * synchronizeViewport divides XMax by it to get the zoom.
     */
    protected abstract int getInitialVisibleXRange();

    /**
     * Upper bound on x-axis labels once there are more entries than this; see updateLabelCount.
     */
    protected abstract int getLabelCount();

    protected abstract boolean getForceLabelCount();

    /**
     * Desired smallest visible x range, capped at the entry count in updateLabelCount.
     */
    protected abstract int getVisibleXRangeMinimum();

    protected abstract String getLogTag();

    @Override
    public void synchronizeViewport() {
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "synchronizeViewport() - ");
        // A running load calls this itself from onPostExecute after clearing the flag.
        if (addingFromDatabase) {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "synchronizeViewport() - isAddingFromDatabase is true, doing nothing");
            return;
        }
        boolean synchronize = preferences.getBoolean("pref_key_synchronize_viewport", false);
        boolean firstSynchronize = preferences.getBoolean("pref_key_first_synchronize_viewport", false);
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), String.format("synchronizeViewport() - synchronize=%s, firstSynchronize=%s",
                synchronize, firstSynchronize));
        if (!synchronize || firstSynchronize) {
            if (chartData != null) {
                float XMax = chartData.getXMax();
                int initialVisibleXRange = getInitialVisibleXRange();
                // Example: XMax 240 and an initial range of 60 give Scale 4, so with data starting
                // at x 0 about 60 units fit the width.
                float Scale = XMax / initialVisibleXRange;
                // zoomToCenter multiplies the current zoom; zooming by 0 is clamped by the chart
                // to its minimum scale, which resets any earlier zoom so the next call applies
                // Scale from the unzoomed state.
                zoomToCenter(0, 0);
                zoomToCenter(Scale, 1F);
                FileLogger.debugFormat("BaseLineChart|" + getLogTag(),
                        String.format("synchronizeViewport() - XMax=%3.2f, InitialVisibleXRange=%d, Scale=%3.2f", XMax, initialVisibleXRange, Scale));
                // The chart keeps the view within the data, so the window ends at the newest
                // entry.
                moveViewToX(XMax);
                FileLogger.debugFormat("BaseLineChart|" + getLogTag(),
                        String.format("synchronizeViewport() - lowestVisibleX=%3.2f, VisibleXRange=%3.2f", getLowestVisibleX(), getVisibleXRange()));
            }
        } else if (chartData != null) {
            // Written by ChartTabSelectionListener.onTabUnselected; the default 1 means no zoom.
            float Scale = preferences.getFloat("pref_key_chart_scale", 1.0F);
            // This branch needs chartData to be non-null. With no saved value, the lowest x falls
            // back to chartData.getXMax().
            float lowestVisibleX = preferences.getFloat("pref_key_chart_visiblex", chartData.getXMax());
            // Only used in the log line below.
            Date lowestDate = getBaseXAxisValueFormatter().toDate(lowestVisibleX);
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(),
                    String.format("synchronizeViewport() - restoring scale=%3.2f, lowestX=%3.2f, lowestDate=%tT", Scale, lowestVisibleX, lowestDate));
            // Same reset-then-zoom as the other branch, followed by moving the saved lowest x to
            // the left edge.
            zoomToCenter(0F, 0F);
            zoomToCenter(Scale, 1F);
            moveViewToX(lowestVisibleX);
        }
        // Cleared after either branch, so later calls while synchronizing is on take the restore
        // branch.
        preferences.edit().putBoolean("pref_key_first_synchronize_viewport", false).apply();
        // The 2000 ms x animation redraws the chart itself, so invalidate is only needed without
        // it.
        if (preferences.getBoolean("pref_key_animation", true)) {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "synchronizeViewport() - starting animation");
            animateX(2000);
        } else {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "synchronizeViewport() - invalidating");
            invalidate();
        }
    }

    /**
     * Trims each data set from the front until its first entry's x is at least the x of date,
     * drops sets that become empty and clears the chart when none remain. Removal stops at the
     * first entry whose x is not below the cutoff. Example: a date converting to x 10 and a set
     * with x 4, 8 and 12 loses the first two entries and keeps 12.
     */
    public void onEntriesDeleted(Date date, int entriesAfter) {
        // With no data or no entries there is nothing to trim.
        if (chartData == null || chartData.getEntryCount() == 0) return;
        int removedEntries = 0;
        float xFirst = convertDateToX(date);
        Iterator<ILineDataSet> it = chartData.getDataSets().iterator();
        while (it.hasNext()) {
            ILineDataSet dataSet = it.next();
            Entry entry = getFirstEntry(dataSet);
            while (entry != null && entry.getX() < xFirst) {
                try {
                    dataSet.removeFirst();
                    removedEntries++;
                } catch (ConcurrentModificationException e) {
                    // ignored; the loop fetches the first entry again
                }
                // Re-read after each removal, and after a failed one too, so the loop retries the
                // same first entry.
                entry = getFirstEntry(dataSet);
            }
            if (entry == null) {
                // An emptied set is removed through the iterator so the iteration over the data
                // sets stays valid.
                it.remove();
            }
        }
        if (chartData.getDataSetCount() == 0) {
            // no more datasets left, clean chart
            clear();
            // With dataLoaded false, the next refreshData after new values calls setData with the
            // freshly created chartData.
            chartData = null;
            dataLoaded = false;
        }
        if (removedEntries > 0) {
            // After a full clear chartData is null here, so refreshData only redraws.
            refreshData();
        }
    }

    /**
     * Creates the list on first use; sets added here get their text size and color from
     * applyTextSize and applyTextColor.
     */
    protected void addDataSet(LineDataSet dataSet) {
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "addDataSet() - ");
        if (dataSets == null) {
            dataSets = new ArrayList<>();
        }
        dataSets.add(dataSet);
    }

    protected abstract void createChartData();

    protected abstract void setupDataSets();

    /**
     * Returns how many entries were loaded; doInBackground treats a count above 0 with non-null
     * chartData as a successful load.
     */
    protected abstract int loadDatabaseEntries(Date since);

    /**
     * Returns false and adds nothing when the date or any value is null, because all values are
     * checked before the first entry is added. Value i goes to data set i at the date's x, e.g.
     * addValues(d, 12.5, 3) adds (x, 12.5) to set 0 and (x, 3.0) to set 1. Nothing is redrawn
     * here; refreshData shows the new entries.
     */
    public boolean addValues(Date date, Number... values) {
        if (date == null) return false;
        for (Number value : values) {
            if (value == null) return false;
        }
        if (chartData == null) {
            // Builds the data lazily; it needs a data set for every value index used below.
            createChartData();
        }
        // The first date ever converted becomes the formatter's start date at x 0; later dates
        // count time units from it.
        float x = convertDateToX(date);
        int index = 0;
        for (Number value : values) {
            chartData.addEntry(new Entry(x, value.floatValue()), index++);
        }
        if (FileLogger.isVerboseEnabled()) {
            FileLogger.verbose("BaseLineChart|" + getLogTag(), String.format("addEntry() - x=%s, date=%s, entries=%s",
                    x, dateFormat.format(date), Arrays.toString(values)));
        }
        return true;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Needs non-null chartData; the count is the number of entries over all data sets. Example
     * with a label count of 6: 4 entries give 4 unforced labels, 20 entries give 6 labels forced
     * as getForceLabelCount says. The minimum visible range is capped at the count, so a minimum
     * of 10 with 3 entries becomes 3.
     */
    protected void updateLabelCount() {
        int count = chartData.getEntryCount();
        int minimum = Math.min(count, getVisibleXRangeMinimum());
        setVisibleXRangeMinimum(minimum);
        AxisBase xAxis = getXAxis();
        if (count > getLabelCount()) {
            xAxis.setLabelCount(getLabelCount(), getForceLabelCount());
        } else {
            xAxis.setLabelCount(count, false);
        }
    }

    public float convertDateToX(Date date) {
        return getBaseXAxisValueFormatter().toX(date);
    }

    /**
     * Null when no data exists; markers use it to look up the label of a highlighted set.
     */
    public ILineDataSet getDataSetAt(int id) {
        if (chartData == null) {
            return null;
        }
        return chartData.getDataSetByIndex(id);
    }

    /**
     * The first call after data was created attaches it with setData; each call then makes the
     * chart recompute ranges and labels. Without data it only redraws.
     */
    public void refreshData() {
        if (chartData != null) {
            if (!dataLoaded) {
                setData(chartData);
                dataLoaded = true;
            }
            chartData.notifyDataChanged();
            notifyDataSetChanged();
            updateLabelCount();
        }
        invalidate();
    }

    public void handleResume() {
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "onResume() - ");
    }

    /**
     * Without loaded data, starts a new task that loads everything since Date(0); with data loaded
     * and no load running it only fits or restores the viewport.
     */
    protected void handleStart() {
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "onStart() - ");
        if (!dataLoaded) {
            databaseTask = new AddDatabaseEntriesTask();
            databaseTask.execute(new Date(0));
        } else if (!addingFromDatabase) {
            synchronizeViewport();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("pref_key_chartTextsize".equals(key)) {
            textSize = preferences.getInt("pref_key_chartTextsize", 14);
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), String.format("onSharedPreferenceChanged() - new TextSize=%d", textSize));
            applyTextSize();
        }
    }

    /**
     * cancel(true) may interrupt the load; the task's onCancelled then finds databaseTask still
     * pointing at it and resets the same state again. Everything is dropped, so the next
     * handleStart reloads from the database.
     */
    public void handleStop() {
        FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "onStop() - ");
        if (databaseTask != null) {
            boolean result = databaseTask.cancel(true);
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), String.format("onStop() - result of task cancel=%s", result));
        }
        clear();
        dataSets = null;
        chartData = null;
        dataLoaded = false;
        addingFromDatabase = false;
    }

    protected void applyTextSize() {
        if (dataSets != null) {
            for (ILineDataSet set : dataSets) {
                set.setValueTextSize(textSize);
            }
        }
        // The info paint takes pixels, so its size is converted from dp; the other setters get the
        // raw size.
        getPaint(PAINT_INFO).setTextSize(Utils.convertDpToPixel(textSize));
        getAxisLeft().setTextSize(textSize);
        getAxisRight().setTextSize(textSize);
        getXAxis().setTextSize(textSize);
        getLegend().setTextSize(textSize);
    }

    protected void applyTextColor() {
        if (dataSets != null) {
            for (ILineDataSet set : dataSets) {
                set.setValueTextColor(textColor);
            }
        }
        getAxisLeft().setTextColor(textColor);
        getAxisRight().setTextColor(textColor);
        getXAxis().setTextColor(textColor);
        getLegend().setTextColor(textColor);

    }

    /**
     * Uses the background color read in the constructor and sizes the legend form to the same
     * value as the text.
     */
    protected void setupChart() {
        setBackgroundColor(backgroundColor);
        setExtraTopOffset(10);
        setScaleEnabled(true);
        getLegend().setYOffset(10F);
        applyTextSize();
        applyTextColor();
        getLegend().setFormSize(textSize);
    }

    /**
     * Reads text size and colors and registers for preference changes so the text size follows the
     * setting. dataSets is still null here, so applyTextColor colors only the axes and legend.
     */
    public BaseLineChart(Context context) {
        super(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        textSize = preferences.getInt("pref_key_chartTextsize", 14);
        preferences.registerOnSharedPreferenceChangeListener(this);

        Resources resources = context.getResources();
        backgroundColor = ResourcesCompat.getColor(resources, ColorResIds.background, null);
        textColor = AppUtils.getThemeColor(context, ThemeColorAttrs.chartTextColor);

        applyTextColor();
    }

    /**
     * As an inner class it reads and writes the chart's fields: the flags on the main thread in
     * onPreExecute, onPostExecute and onCancelled, and dataLoaded also from the background thread
     * in doInBackground.
     */
    public class AddDatabaseEntriesTask extends AsyncTask<Date, Integer, String> {
        @Override
        protected String doInBackground(Date... dates) {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "AddDatabaseEntriesTask.doInBackground() - ");
            // dates[0] is the oldest date to load; handleStart passes Date(0).
            int entries = loadDatabaseEntries(dates[0]);
            if (entries > 0 && chartData != null) {
                dataLoaded = true;
                // The strings "done" and "null" are markers checked in onPostExecute.
                return "done";
            } else return "null";
        }

        /**
         * Resets the same state as handleStop, unless a new start has already replaced this task.
         */
        @Override
        protected void onCancelled(String s) {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "AddDatabaseEntriesTask.onCancelled() - ");
            if (databaseTask != this) {
                return;
            }
            clear();
            dataSets = null;
            chartData = null;
            dataLoaded = false;
            addingFromDatabase = false;
        }

        @Override
        protected void onPostExecute(String s) {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), String.format("onPostExecute() - got result=%s", s));
            // With no entries only the loading flag is cleared, and the chart is left as it was.
            if (s.equals("null")) {
                addingFromDatabase = false;
                return;
            }
            if (chartData != null) {
                // The data is attached here because dataLoaded is already true, so refreshData
                // would skip setData.
                setData(chartData);
                chartData.notifyDataChanged();
                notifyDataSetChanged();
                // Must be cleared before synchronizeViewport, which otherwise returns without
                // doing anything.
                addingFromDatabase = false;
                // Label count and viewport both use the entry count and XMax recomputed by
                // notifyDataChanged above.
                updateLabelCount();
                synchronizeViewport();
            }
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "AddDatabaseEntriesTask.onPostExecute() - finished");
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            FileLogger.debugFormat("BaseLineChart|" + getLogTag(), "AddDatabaseEntriesTask.onPreExecute() - ");
            // Set on the main thread before loading starts, so synchronizeViewport calls during
            // the load are skipped.
            addingFromDatabase = true;
            super.onPreExecute();
        }
    }

}
