/*
 * Fills the popup marker for a highlighted stacked bar. refreshContent turns the entry's stack
 * values into running totals through accumulateValues and formats each with the unit through
 * formatEntries. It lists them top segment first, under the x label from the owning chart's x-axis
 * formatter, and both texts follow the chart's text size.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.base.ViewIds;
import app.logging.FileLogger;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.components.MarkerView;

public class BarChartMarker extends MarkerView {
	protected final static DateFormat dateFormat = new SimpleDateFormat();
	protected BaseBarChart chart;
	protected TextView xValueView;
	protected TextView entriesView;
	protected String unit;
	
	public BarChartMarker(BaseBarChart chart, Context context, int layoutResource, String unit) {
		super(context, layoutResource);
		this.chart = chart;
		this.unit = unit;
		xValueView = this.findViewById(ViewIds.markerXValue);
		entriesView = this.findViewById(ViewIds.markerEntries);
	}

	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		BarEntry item = (BarEntry) e;
		float[] entries = item.getYVals();
		float[] values = accumulateValues(entries);
		String[] stringValues = this.formatEntries(values);
		BaseXAxisValueFormatter xAxisValueFormatter = chart.getBaseXAxisValueFormatter();
		float x = item.getX();
		String xString = xAxisValueFormatter.getAxisLabel(x, chart.getXAxis());
		xValueView.setText("\n\n" + xString);
		xValueView.setTextSize(chart.getTextSize());
		StringBuilder builder = new StringBuilder();
		// Walks backwards so the last stack value, drawn at the top of the bar, appears on the
		// first line.
		for (int i = stringValues.length - 1; i >= 0; i--) {
			String stringValue = stringValues[i];
			if (builder.length() != 0) {
				builder.append("\n");
			}
			builder.append(stringValue);
		}
		entriesView.setText(builder.toString());	
		entriesView.setTextSize(chart.getTextSize());
		if (FileLogger.isVerboseEnabled()) {
			Date time = xAxisValueFormatter.toDate(x);
			FileLogger.debugFormat("BarChartMarker", String.format("refreshContent() - x=%s, date=%s, entries=%s", x, dateFormat.format(time), Arrays.toString(entries)));			
		}
		// Called last because the base method measures and lays out the view, so the marker's size
		// follows the texts set above.
		super.refreshContent(e, highlight);
	}

	protected String[] formatEntries(float[] in) {
		String[] out = new String[in.length];
		int i=0;
		for (float f : in) {
			// "%4.1f" pads to four characters with one decimal in the default locale, so 5.04f
			// with unit "kg" gives " 5.0 kg".
			out[i++] = String.format("%4.1f %s", f, unit);
		}
		return out;
	}
	
	/**
	 * Running totals within runs of the same sign, where zero counts as positive; {2, 3, -1, -4,
	 * 5} becomes {2, 5, -1, -5, 5}. Expects at least one value, since the first is copied as is.
	 */
	protected float[] accumulateValues(float[] in) {
		float[] out = new float[in.length];

		// sum up consecutive values of the same sign, restart on a sign change
		out[0] = in[0];
		for (int i = 1; i < in.length; i++) {
			boolean sameSign = (in[i] >= 0) == (out[i - 1] >= 0);
			out[i] = sameSign ? out[i-1] + in[i] : in[i];
		}		
		return out;
	}
	
	@Override
	public MPPointF getOffset() {
		// Integer half width, so a width of 121 gives -60 and the marker is centered on the point
		// with its top at it.
		return new MPPointF(-(getWidth() / 2), 0);
	}
	
}
