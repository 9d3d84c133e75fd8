package de.meltetor.bblib.charts;

import java.io.Serializable;
import java.util.Date;

/**
 * Callback interface taking a date with an entry count, or serializable data.
 */
public interface ChartListener {
	void onEntriesDeleted(Date date, int entries);

	void onDataReceived(Serializable data);

	/**
	 * Called when a read or an import of rows has finished, so the chart reloads them.
	 */
	void onReadFinished();
}
