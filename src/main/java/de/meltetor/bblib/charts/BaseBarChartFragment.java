/*
 * Forwards the fragment's start, resume and stop to its chart and takes the broadcast receiver
 * from it. setChart must be called before onStart, and each chart call runs before the base class
 * step.
 */
package de.meltetor.bblib.charts;

import app.logging.FileLogger;

public abstract class BaseBarChartFragment extends BaseFragment {
	private BaseBarChart chart;

	@Override
	public void onResume() {
		chart.onChartResume();
		super.onResume();
	}

	@Override
	protected ChartReceiver createReceiver() {
		FileLogger.debugFormat("BaseBarChartFragment", "getBroadcastReceiver() - ");
		return chart.getBroadcastReceiver();
	}

	@Override
	public void onStart() {
		chart.onChartStart();
		super.onStart();
	}
	
	@Override
	public void onStop() {
		chart.onChartStop();
		super.onStop();
	}
	
	public void setChart(BaseBarChart chart) {
		this.chart = chart;
	}


}
