/*
 * Routes four broadcast actions to two listeners. Inserted data goes to the chart's
 * onDataReceived, and deletions go to onEntriesDeleted with a date and a count. The start and
 * finish of a day read go to the DayReadListener. createIntentFilter registers the same four
 * action strings that onReceive compares, so the two lists must match. An action not in the list
 * is ignored.
 */
package de.meltetor.bblib.charts.day;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.meltetor.bblib.charts.ChartListener;
import de.meltetor.bblib.charts.ChartReceiver;

import java.util.Date;

public class DayBroadcastReceiver extends ChartReceiver {
    private ChartListener chart;
    private DayReadListener readListener;

    public DayBroadcastReceiver(ChartListener chart, DayReadListener listener) {
        // The chart and read listener are separate parameters; BaseDayLineChart passes itself for
        // both.
        this.chart = chart;
        this.readListener = listener;
    }

    @Override
    public IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Each action added here needs a matching branch in onReceive, or its broadcasts are
        // dropped without effect.
        intentFilter.addAction("org.example.bblib.db.DayTableHelper.ACTION_INSERT_FINISHED");
        intentFilter.addAction("org.example.bblib.db.DayTableHelper.ACTION_DELETE_FINISHED");
        intentFilter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_STARTED");
        intentFilter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_FINISHED");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant string means a null action matches no branch and is
        // ignored.
        if ("org.example.bblib.db.DayTableHelper.ACTION_INSERT_FINISHED".equals(action)) {
            // The extra is passed on unchecked. BaseDayLineChart casts it to DayEntry.
            chart.onDataReceived(intent.getSerializableExtra("org.example.bblib.db.DayTableHelper.EXTRA_INSERT_DATA"));
        } else if ("org.example.bblib.db.DayTableHelper.ACTION_DELETE_FINISHED".equals(action)) {
            // A delete is reported through onEntriesDeleted with its date and count. A missing count
            // arrives as -1.
            chart.onEntriesDeleted((Date) intent.getSerializableExtra("org.example.bblib.db.DayTableHelper.EXTRA_DELETE_DATA_DATE"), intent.getIntExtra("org.example.bblib.db.DayTableHelper.EXTRA_DELETE_DATA_COUNT", -1));
        } else if ("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_STARTED".equals(action)) {
            // The start and finish of a read carry no extras; only the listener is notified.
            readListener.onReadStarted();
        } else if ("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_FINISHED".equals(action)) {
            readListener.onReadFinished();
        }
    }
}
