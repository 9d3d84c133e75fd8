/*
 * Base for bar charts that load their entries in the background and share one viewport through
 * default preferences. onChartStart launches AddDatabaseEntriesTask unless data is already loaded.
 * The task marks the chart as loading, calls the subclass's loadEntries off the main thread, and
 * on success attaches the data and runs adjustViewport, then synchronizeViewport. onChartStop
 * cancels the task and resets data and flags so the next start reloads. The text size follows a
 * preference through the change listener, and subclasses supply the data, the x-axis formatter and
 * the range limits.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.base.AttrIds;
import app.base.ColorResIds;
import app.logging.AppUtils;
import app.logging.FileLogger;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import androidx.core.content.res.ResourcesCompat;
import com.github.mikephil.charting.utils.Utils;

public abstract class BaseBarChart extends BarChart implements SharedPreferences.OnSharedPreferenceChangeListener, ViewportSynchronizable {
	private final static DateFormat dateFormat = new SimpleDateFormat();
	private final int textColor;
	private final int backgroundColor;

	protected SharedPreferences prefs;
	private int textSize;

	/**
	 * Set by the task's background step after a successful load; tells onChartStart to synchronize
	 * instead of loading again.
	 */
	protected boolean dataLoaded;
	/**
	 * True from the task's onPreExecute until onPostExecute attaches data; while set, viewport
	 * synchronization is skipped.
	 */
	private boolean addingFromDatabase;
	/**
	 * The most recent task; onCancelled compares against it so that a replaced task does not wipe
	 * a newer load.
	 */
	protected AddDatabaseEntriesTask loadTask;

	protected ArrayList<IBarDataSet> dataSets;
	protected BarData data;
	protected ArrayList<BarEntry> entries;
	
	@Override
	public void synchronizeViewport() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - ");
		// During a load the data is not yet attached; onPostExecute clears the flag and then calls
		// this method again.
		if (this.addingFromDatabase) {
			FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - isAddingFromDatabase is true, doing nothing");
			return;
		}
		boolean synchronize = prefs.getBoolean("pref_key_synchronize_viewport", false);
		boolean firstSynchronize = prefs.getBoolean("pref_key_first_synchronize_viewport", false);
        FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - synchronize=%s, firstSynchronize=%s", synchronize, firstSynchronize));
        // The first-synchronize flag lives in the shared default preferences and is cleared below
        // on every call, so a set flag causes a single reset. Otherwise the stored scale and
        // position are restored.
        if (synchronize && !firstSynchronize) {
        	// pref_key_synchronize_viewport is true and this is a new chart
            float scale = prefs.getFloat("pref_key_chart_scale", 1.0f);
            // Without a stored position, the default of the largest x scrolls the view to the
            // newest entries.
            float lowestX = prefs.getFloat("pref_key_chart_visiblex", data.getXMax());
            Date lowestDate = this.getBaseXAxisValueFormatter().toDate(lowestX);
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - restoring scale=%3.2f, lowestX=%3.2f, lowestDate=%tT", scale, lowestX, lowestDate));
            // A zero factor is clamped by the viewport limits to the fully zoomed-out state, so
            // the stored scale is applied from there rather than multiplied onto the current zoom.
            zoomToCenter(0.0f, 0.0f);                
         	zoomToCenter(scale, 1.0f);
         	moveViewToX(lowestX);
        }
        else {
            // moveViewToX puts the given x at the left edge, so a chart that is not being
            // synchronized shows the end of its data.
            float lowestX = data.getXMax();
        	moveViewToX(lowestX);
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - lowestVisibleX=%3.2f, VisibleXRange=%3.2f", getLowestVisibleX(), getVisibleXRange()));
        }
        
        prefs.edit().putBoolean("pref_key_first_synchronize_viewport", false).apply();
        
        //animate drawing
        if (prefs.getBoolean("pref_key_animation", true)) {
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - starting animation");
            // A 2000 ms draw animation, which also redraws the chart; without it, invalidate
            // triggers the redraw.
            animateX(2000);
        }
        else {
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - invalidating");
            invalidate();
        }
	}
	
	/**
	 * Fits the visible range and label count to the number of loaded entries; onPostExecute calls
	 * it only once data is known to be non-null.
	 */
	private void adjustViewport() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "adjustViewportAndLabels() - ");
		int entryCount = data.getEntryCount();
		
		// adjust VisibleXRange
		int minimum = this.getVisibleXRangeMinimum();
		// Caps the minimum visible range at the entry count, so a minimum of 10 with 4 entries
		// becomes 4.
		minimum = Math.min(entryCount, minimum);
		this.setVisibleXRangeMinimum(minimum);

		// adjust XLabels
		AxisBase xAxis = this.getXAxis();
		// With more entries than the subclass label count, that count and its force flag apply;
		// otherwise there is one unforced label per entry, so 3 entries give 3 labels.
		if (entryCount > this.getLabelCount()) {
        	xAxis.setLabelCount(this.getLabelCount(), this.getForceLabelCount());			
		}
		else {
	    	xAxis.setLabelCount(entryCount, false);			
		}

		// adjust VisibleXRange- maximum
		int maximum = this.getVisibleXRangeMaximum();
		// The maximum is applied only when there are more entries than it allows.
		if (entryCount > maximum) {
	    	this.setVisibleXRangeMaximum(maximum);			
		}
		
	}
	
	public BaseBarChart(Context context) {
		super(context);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.textSize = prefs.getInt("pref_key_chartTextsize", 14);
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		this.backgroundColor = ResourcesCompat.getColor(context.getResources(), ColorResIds.backgroundColor, null);
		this.textColor = AppUtils.getThemeColor(context, AttrIds.chartTextColor);
		// Runs before any data set exists, so only the axes and legend are colored here; initChart
		// applies the color again.
		this.applyAxisColor();
	}
	
	public int getTextSize() {
		return textSize;
	}
	
	protected void addDataSet(BarDataSet dataset) {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "addDataSet() - ");
		// Created on the first data set; onChartStop sets it back to null.
		if (dataSets == null) {
			dataSets = new ArrayList<>();
		}
		dataSets.add(dataset);
	}

	/**
	 * Must set data, since addEntry and getDataSet use it right after calling this.
	 */
	protected abstract void createData();

	/**
	 * Returns the number of loaded entries; only a positive count marks the load as done.
	 */
	protected abstract int loadEntries(Date toDate);

	public float dateToXValue(Date date) {
		return this.getBaseXAxisValueFormatter().toX(date);
	}

	/**
	 * Adds one stacked bar to data set 0, at the x value the formatter derives from the date, with
	 * the values as its segments. The data is created through the subclass on first use, and a
	 * null date adds nothing and returns false.
	 */
	public boolean addEntry(Date date, float... values) {
		if (date == null) {
			return false;
		}
		if (data == null) {
			createData();
		}
		float x = dateToXValue(date);
		BarEntry entry = new BarEntry(x, values);
		data.addEntry(entry, 0);
		
		if (FileLogger.isVerboseEnabled()) {
			FileLogger.verbose("BaseBarChart|" + this.getLogTag(), String.format("addEntry() - x=%s, date=%s, entries=%s", x, dateFormat.format(date), Arrays.toString(values)));			
		}
		return true;
	}

	public IBarDataSet getDataSet(int dataSetIndex) {
		if (data == null) {
			createData();
		}
		return data.getDataSetByIndex(dataSetIndex);
	}

	public void onChartResume() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onResume() - ");
	}
	protected void onChartStart() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onStart() - ");
		if (!this.dataLoaded) {
			// Create Database Task with initial date = 0 
			loadTask = new AddDatabaseEntriesTask();
			// Each start stores a new task in loadTask, replacing any earlier reference.
			loadTask.execute(new Date(0));
		}
		else {
			if (!this.addingFromDatabase) {
				this.synchronizeViewport();
			}			
		}
	}

	public void onChartStop() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onStop() - ");
		if (loadTask != null) {
			final boolean mayInterruptIfRunning = true;
			// true lets the worker thread be interrupted if loadEntries is still running.
			boolean cancelled = loadTask.cancel(mayInterruptIfRunning);
			FileLogger.debugFormat("BaseBarChart|" + getLogTag(), String.format("onStop() - result of task cancel=%s", cancelled));
		}
		// Clears the chart and all load state so the next onChartStart loads from scratch.
		this.clear();
		dataSets = null;
		data = null;
		dataLoaded = false;
		addingFromDatabase = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_key_chartTextsize")) {
			// Reads the value from this chart's own preferences field and reapplies it to every
			// text element.
			this.textSize = this.prefs.getInt("pref_key_chartTextsize", 14);
			FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("onSharedPreferenceChanged() - new TextSize=%d", textSize));		
            this.applyTextSize();
		}
    }

    protected void applyTextSize() {
    	if (dataSets != null) {
	        for (IBarDataSet set : dataSets) {
	            set.setValueTextSize(textSize);
	        }
    	}
		// The info paint takes pixels, so dp are converted here; the axis and legend setters take
		// the dp value directly.
		getPaint(PAINT_INFO).setTextSize(Utils.convertDpToPixel(textSize));
        this.getAxisLeft().setTextSize(textSize);
        this.getAxisRight().setTextSize(textSize);
        
        this.getXAxis().setTextSize(textSize);
        this.getLegend().setTextSize(textSize);
    }
    
    protected void applyAxisColor() {
    	if (dataSets != null) {
	        for (IBarDataSet set : dataSets) {
	            set.setValueTextColor(textColor);
	        }
    	}
    	this.getAxisLeft().setTextColor(this.textColor);
    	this.getAxisRight().setTextColor(this.textColor);
    	this.getXAxis().setTextColor(this.textColor);
    	this.getLegend().setTextColor(this.textColor);
    }

    /**
     * Repeats text size and color so data sets added since construction receive them too; the
     * legend form size follows the text size.
     */
    protected void initChart() {
        this.setBackgroundColor(backgroundColor);
        this.setExtraTopOffset(10.0f);
        this.setScaleEnabled(true);
        
        this.getLegend().setYOffset(10f);
        this.applyTextSize();
  		this.applyAxisColor(); 
        this.getLegend().setFormSize(this.textSize);
    }

	protected abstract String getLogTag();
	
	protected abstract int getLabelCount();

	protected abstract boolean getForceLabelCount();
	
	protected abstract int getVisibleXRangeMinimum();

	protected abstract int getVisibleXRangeMaximum();

	public abstract ChartReceiver getBroadcastReceiver();
	
	protected abstract void setupDataSets();

	public abstract BaseXAxisValueFormatter getBaseXAxisValueFormatter();

	/**
	 * Loads entries off the main thread: the Date argument becomes the toDate of loadEntries, and
	 * the result string is "done" or "null".
	 */
	public class AddDatabaseEntriesTask extends AsyncTask<Date, Integer, String> {

		@Override
		protected String doInBackground(Date... toDate) {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), "AddDatabaseEntriesTask.doInBackground() - ");			
			// Success needs a positive count and created data; dataLoaded is set here, on the
			// worker thread.
			int result = loadEntries(toDate[0]);
			if (result > 0 && data != null ) {
				dataLoaded = true;
				return "done";
			}
			else {
				return "null";
			}
		}

		@Override
		protected void onCancelled(String result) {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), "AddDatabaseEntriesTask.onCancelled() - ");			 //$NON-NLS-1$
			// Same reset as onChartStop, so a cancelled load leaves the chart ready to reload.
			// A task that a new start has already replaced leaves the new load alone.
			if (loadTask != this) {
				return;
			}
			BaseBarChart.this.clear();
			dataSets = null;
			data = null;
			dataLoaded = false;
			addingFromDatabase = false;
		}

		@Override
		protected void onPostExecute(String result) {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), String.format("onPostExecute() - got result=%s", result));			
			// On "null", nothing is attached to the chart.
			if (result.equals("null")) {
				return;
			}
			if (BaseBarChart.this.data != null) {
				// Attaching the data and notifying both data and chart recalculates bounds before
				// adjustViewport and synchronizeViewport use them.
				BaseBarChart.this.setData(BaseBarChart.this.data);
				data.notifyDataChanged();
				BaseBarChart.this.notifyDataSetChanged();
				// Cleared before synchronizeViewport, which would otherwise return at once.
				addingFromDatabase = false;
				adjustViewport();
				synchronizeViewport();	
			}
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), "AddDatabaseEntriesTask.onPostExecute() - finished");			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), "AddDatabaseEntriesTask.onPreExecute() - ");			
			// Runs on the main thread before the background step, so viewport synchronization is
			// blocked for the whole load.
			BaseBarChart.this.addingFromDatabase = true;
			super.onPreExecute();
		}		
	}
	
}
