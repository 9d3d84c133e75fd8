package de.meltetor.bblib.charts;

/**
 * Interface of the chart methods used to synchronize the viewport between the different charts.
 */
public interface ViewportSynchronizable {

	/**
	 * Synchronize the view port between tabs.
	 */
	void synchronizeViewport();
	
	/**
	 * Get the lowest (leftmost) visible x value.
	 * @return lowest (leftmost) visible x value
	 */
	float getLowestVisibleX();
	
	/**
	 * Get the scale.
	 * 1 means no zooming.
	 * @return scale
	 */
	float getScaleX();
}
