package de.meltetor.bblib.charts;

import app.logging.FileLogger;

/**
 * Base class for all fragments showing a chart.
 */
public abstract class BaseLineChartFragment extends BaseFragment {


    /**
     * Must be set through setChart before any lifecycle callback or createReceiver runs.
     */
    private BaseLineChart chart;

    @Override
    public void onResume() {
        chart.handleResume();
        super.onResume();
    }

    /**
     * The receiver comes from the chart, so setChart has to be called first.
     */
    @Override
    protected ChartReceiver createReceiver() {
        FileLogger.debugFormat("BaseLineChartFragment", "getBroadcastReceiver() - ");
        return chart.getBroadcastReceiver();
    }


    /**
     * Lets the chart load its entries from the database, or synchronize its viewport if they are already loaded.
     */
    @Override
    public void onStart() {
        chart.handleStart();
        super.onStart();
    }

    /**
     * Lets the chart cancel its loading task and drop its data.
     */
    @Override
    public void onStop() {
        chart.handleStop();
        super.onStop();
    }
    public void setChart(BaseLineChart chart) {
        this.chart = chart;
    }
}
