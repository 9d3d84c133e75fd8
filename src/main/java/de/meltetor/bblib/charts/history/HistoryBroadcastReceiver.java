/*
 * Forwards the two history-read broadcasts to a HistoryReadListener. createIntentFilter lists the
 * start and finish actions, and onReceive maps each action to the matching listener call.
 */
package de.meltetor.bblib.charts.history;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.meltetor.bblib.charts.ChartReceiver;

public class HistoryBroadcastReceiver extends ChartReceiver {
    /**
     * Set once in the constructor; history charts pass themselves in.
     */
    private HistoryReadListener listener;

    public HistoryBroadcastReceiver(HistoryReadListener listener) {
        this.listener = listener;
    }

    @Override
    public IntentFilter createIntentFilter() {
        // Both actions must be in the filter, or onReceive never sees them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_STARTED");
        filter.addAction("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED");

        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Actions other than these two are ignored.
        if ("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_STARTED".equals(action)) {
            listener.onHistoryReadStarted();
        } else if ("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED".equals(action)) {
            listener.onHistoryReadFinished();
        }
    }}
