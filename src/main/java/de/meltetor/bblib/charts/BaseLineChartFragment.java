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
    public void P0() {
        chart.handleResume();
        super.P0();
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
    public void R0() {
        chart.handleStart();
        super.R0();
    }

    /**
     * Lets the chart cancel its loading task and drop its data.
     */
    @Override
    public void S0() {
        chart.handleStop();
        super.S0();
    }
    public void setChart(BaseLineChart chart) {
        this.chart = chart;
    }
}
