/*
 * Broadcast receiver that maps three intent actions onto one ChartListener, so a chart can react
 * to cache inserts, cache deletions and finished reads without handling intents itself.
 */
package de.meltetor.bblib.charts.current;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.meltetor.bblib.charts.ChartListener;
import de.meltetor.bblib.charts.ChartReceiver;

import java.io.Serializable;
import java.util.Date;

/**
 * Routes the two database broadcasts to the listener: inserts go to onDataReceived and deletes go
 * to onEntriesDeleted. A finished import of current rows goes to onReadFinished.
 */
public class CurrentChartReceiver extends ChartReceiver
{
   private ChartListener listener;

    public CurrentChartReceiver(ChartListener listener)
    {
        this.listener = listener;
    }

    @Override
    public IntentFilter createIntentFilter()
    {
        // Must list the same action strings that onReceive compares against; an action added only
        // here would be delivered and then ignored.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bblib.db.CurrentTableHelper.ACTION_INSERT_FINISHED");
        filter.addAction("com.example.bblib.db.CurrentTableHelper.ACTION_DELETE_FINISHED");
        filter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED");

        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.example.bblib.db.CurrentTableHelper.ACTION_INSERT_FINISHED".equals(action)) {
            Serializable data = intent.getSerializableExtra(
                    "com.example.bblib.db.CurrentTableHelper.EXTRA_INSERT_DATA");
            // The inserted record is passed on uncast; each listener casts it to the type it
            // expects.
            listener.onDataReceived(data);
        }
        else if ("com.example.bblib.db.CurrentTableHelper.ACTION_DELETE_FINISHED".equals(action)) {
            // A missing date extra arrives as null and a missing count as -1; both are passed to
            // the listener unchanged.
            Date lowestDate = (Date) intent.getSerializableExtra(
                    "com.example.bblib.db.CurrentTableHelper.EXTRA_DELETE_DATA_DATE");
            int entriesAfter = intent.getIntExtra(
                    "com.example.bblib.db.CurrentTableHelper.EXTRA_DELETE_DATA_COUNT", -1);
            listener.onEntriesDeleted(lowestDate, entriesAfter);
        }
        else if ("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED".equals(action)) {
            listener.onReadFinished();
        }
    }
}
