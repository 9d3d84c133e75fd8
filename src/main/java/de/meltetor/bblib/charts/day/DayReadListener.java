/*
 * Callbacks that DayBroadcastReceiver invokes when a day-data read starts and when it finishes.
 */
package de.meltetor.bblib.charts.day;

public interface DayReadListener {

    void onReadStarted();

    void onReadFinished();
}
