package de.meltetor.bblib.charts;

import app.logging.FileLogger;

/**
 * setChart must be called before any lifecycle callback, because chart is used without a null
 * check.
 */
public abstract class BaseBarChartFragment extends BaseFragment {
	private BaseBarChart chart;

	@Override
	public void P0() {
		chart.onChartResume();
		super.P0();
	}

	@Override
	protected ChartReceiver createReceiver() {
		FileLogger.debugFormat("BaseBarChartFragment", "getBroadcastReceiver() - ");
		// The fragment registers the chart's own receiver.
		return chart.getBroadcastReceiver();
	}

	@Override
	public void R0() {
		chart.onChartStart();
		super.R0();
	}
	
	@Override
	public void S0() {
		chart.onChartStop();
		super.S0();
	}
	
	public void setChart(BaseBarChart chart) {
		this.chart = chart;
	}


}
