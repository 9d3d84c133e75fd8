/*
 * Broadcast receiver whose subclasses also supply the filter they are registered with.
 */
package de.meltetor.bblib.charts;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class ChartReceiver extends BroadcastReceiver {

	public abstract IntentFilter createIntentFilter();
}
