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

/**
 * Base for bar charts that load their entries in a background task and share scale and position
 * through default SharedPreferences.
 */
public abstract class BaseBarChart extends com.github.mikephil.charting.charts.a_2 implements SharedPreferences.OnSharedPreferenceChangeListener, ViewportSynchronizable {
	private final static DateFormat dateFormat = new SimpleDateFormat();
	private final int textColor;
	private final int backgroundColor;

	protected SharedPreferences prefs;
	private int textSize;

	protected boolean dataLoaded;
	private boolean addingFromDatabase;
	protected AddDatabaseEntriesTask loadTask;

	protected ArrayList<h1.a_2> dataSets;
	protected d1.a_2 data;
	protected ArrayList<d1.c_2> entries;
	
	@Override
	public void synchronizeViewport() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - ");
		// Skipped while the load task runs. onPostExecute clears the flag before it calls this
		// method.
		if (this.addingFromDatabase) {
			FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - isAddingFromDatabase is true, doing nothing");
			return;
		}
		boolean synchronize = prefs.getBoolean("pref_key_synchronize_viewport", false);
		boolean firstSynchronize = prefs.getBoolean("pref_key_first_synchronize_viewport", false);
        FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - synchronize=%s, firstSynchronize=%s", synchronize, firstSynchronize));
        // The first-synchronize flag lives in the shared default preferences and is set to true
        // below on every call. The stored scale and position are therefore restored only until any
        // chart has synchronized once.
        if (synchronize && !firstSynchronize) {
        	// pref_key_synchronize_viewport is true and this is a new chart
            float scale = prefs.getFloat("pref_key_chart_scale", 1.0f);
            // data must be non-null here. It also supplies the default when no position is stored.
            float lowestX = prefs.getFloat("pref_key_chart_visiblex", data.o());
            Date lowestDate = this.getBaseXAxisValueFormatter().toDate(lowestX);
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - restoring scale=%3.2f, lowestX=%3.2f, lowestDate=%tT", scale, lowestX, lowestDate));
            c0(0.0f, 0.0f);                
         	c0(scale, 1.0f);
         	Y(lowestX);
        }
        else {
            float lowestX = data.o();
        	Y(lowestX);
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("synchronizeViewport() - lowestVisibleX=%3.2f, VisibleXRange=%3.2f", getLowestVisibleX(), getVisibleXRange()));
        }
        
        prefs.edit().putBoolean("pref_key_first_synchronize_viewport", true).apply();
        
        //animate drawing
        if (prefs.getBoolean("pref_key_animation", true)) {
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - starting animation");
            m(2000);
        }
        else {
            FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "synchronizeViewport() - invalidating");
            invalidate();
        }
	}
	
	private void adjustViewport() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "adjustViewportAndLabels() - ");
		// Caps the visible range by the entry count. Example: 5 entries with a minimum of 10 give
		// a minimum of 5.
		int entryCount = data.j();
		
		// adjust VisibleXRange
		int minimum = this.getVisibleXRangeMinimum();
		minimum = Math.min(entryCount, minimum);
		this.setVisibleXRangeMinimum(minimum);

		// adjust XLabels
		c1.a_2 l = this.getXAxis();
		// With fewer entries than labels, one unforced label per entry is used. Example: 3 entries
		// and 6 labels give 3 labels.
		if (entryCount > this.getLabelCount()) {
        	l.N(this.getLabelCount(), this.getForceLabelCount());			
		}
		else {
	    	l.N(entryCount, false);			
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
		// Registered here so that text size changes reach an existing chart.
		this.prefs.registerOnSharedPreferenceChangeListener(this);
		this.backgroundColor = x.h_2.d(context.getResources(), ColorResIds.backgroundColor, null);
		this.textColor = AppUtils.getThemeColor(context, AttrIds.chartTextColor);
		// dataSets is still null at this point, so only the axes and the legend get the colour.
		this.applyAxisColor();
	}
	
	public int getTextSize() {
		return textSize;
	}
	
	protected void addDataSet(d1.b_2 dataset) {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "addDataSet() - ");
		if (dataSets == null) {
			dataSets = new ArrayList<>();
		}
		dataSets.add(dataset);
	}

	protected abstract void createData();

	protected abstract int loadEntries(Date toDate);

	public float dateToXValue(Date date) {
		float x = this.getBaseXAxisValueFormatter().toXValue(date);
		return x;
	}

	/**
	 * Returns false and adds nothing for a null date. data is created on first use.
	 */
	public boolean addEntry(Date date, float... values) {
		if (date == null) {
			return false;
		}
		if (data == null) {
			createData();
		}
		float x = dateToXValue(date);
		d1.c_2 entry = new d1.c_2(x, values);
		data.a(entry, 0);
		
		if (FileLogger.isVerboseEnabled()) {
			FileLogger.verbose("BaseBarChart|" + this.getLogTag(), String.format("addEntry() - x=%s, date=%s, entries=%s", x, dateFormat.format(date), Arrays.toString(values)));			
		}
		return true;
	}

	public h1.a_2 getDataSet(int dataSetIndex) {
		if (data == null) {
			createData();
		}
		h1.a_2 dataSet = data.g(dataSetIndex);
		return dataSet;
	}

	public void onChartResume() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onResume() - ");
	}
	protected void onChartStart() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onStart() - ");
		if (!this.dataLoaded) {
			// Create Database Task with initial date = 0 
			loadTask = new AddDatabaseEntriesTask();
			// Date(0) is passed as the task's toDate argument.
			loadTask.execute(new Date(0));
		}
		else {
			// While the load runs, onPostExecute synchronizes instead.
			if (!this.addingFromDatabase) {
				this.synchronizeViewport();
			}			
		}
	}

	public void onChartStop() {
		FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), "onStop() - ");
		if (loadTask != null) {
			final boolean mayInterruptIfRunning = true;
			// Interrupts a running load. The state reset below makes the next start load
			// everything again.
			boolean cancelled = loadTask.cancel(mayInterruptIfRunning);
			FileLogger.debugFormat("BaseBarChart|" + getLogTag(), String.format("onStop() - result of task cancel=%s", cancelled));
		}
		this.o();
		dataSets = null;
		data = null;
		dataLoaded = false;
		addingFromDatabase = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_key_chartTextsize")) {
			// Reads from the field, not from the parameter; both come from the same default
			// preferences.
			this.textSize = this.prefs.getInt("pref_key_chartTextsize", 14);
			FileLogger.debugFormat("BaseBarChart|" + this.getLogTag(), String.format("onSharedPreferenceChanged() - new TextSize=%d", textSize));		
            this.applyTextSize();
		}
    }

    protected void applyTextSize() {
    	if (dataSets != null) {
	        for (h1.a_2 set : dataSets) {
	            set.l0(textSize);
	        }
    	}
		v(7).setTextSize(m1.i_2.e(textSize));
        this.getAxisLeft().i(textSize);
        this.getAxisRight().i(textSize);
        
        this.getXAxis().i(textSize);
        this.getLegend().i(textSize);
    }
    
    protected void applyAxisColor() {
    	if (dataSets != null) {
	        for (h1.a_2 set : dataSets) {
	            set.N(textColor);
	        }
    	}
    	this.getAxisLeft().h(this.textColor);
    	this.getAxisRight().h(this.textColor);
    	this.getXAxis().h(this.textColor);
    	this.getLegend().h(this.textColor);
    }

    protected void initChart() {
        this.setBackgroundColor(backgroundColor);
        this.setExtraTopOffset(10.0f);
        this.setScaleEnabled(true);
        
        this.getLegend().j(10f);
        this.applyTextSize();
  		this.applyAxisColor(); 
        this.getLegend().K(this.textSize);
    }

	protected abstract String getLogTag();
	
	protected abstract int getLabelCount();

	protected abstract boolean getForceLabelCount();
	
	protected abstract int getVisibleXRangeMinimum();

	protected abstract int getVisibleXRangeMaximum();

	public abstract ChartReceiver getBroadcastReceiver();
	
	protected abstract void refreshData();

	public abstract BaseXAxisValueFormatter getBaseXAxisValueFormatter();

	public class AddDatabaseEntriesTask extends AsyncTask<Date, Integer, String> {

		@Override
		protected String doInBackground(Date... toDate) {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), "AddDatabaseEntriesTask.doInBackground() - ");			
			// Needs at least one Date argument. The result is "done" only when entries were loaded
			// and data exists.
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
			BaseBarChart.this.o();
			dataSets = null;
			data = null;
			dataLoaded = false;
			addingFromDatabase = false;
		}

		@Override
		protected void onPostExecute(String result) {
			FileLogger.debugFormat("BaseBarChart|" + BaseBarChart.this.getLogTag(), String.format("onPostExecute() - got result=%s", result));			
			if (result.equals("null")) {
				return;
			}
			if (BaseBarChart.this.data != null) {
				BaseBarChart.this.setData(BaseBarChart.this.data);
				data.u();
				BaseBarChart.this.D();
				// Must be cleared before synchronizeViewport, which otherwise returns at once.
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
			// Set on the UI thread before doInBackground starts, so synchronizeViewport stays idle
			// during the load.
			BaseBarChart.this.addingFromDatabase = true;
			super.onPreExecute();
		}		
	}
	
}
