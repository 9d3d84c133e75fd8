// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.utils;

import app.viewport.ViewPortMatrixHandler;

/**
 * The chart's content box and touch matrix. The bounds and clamping come from the app's copy of
 * this class, app.viewport.ViewPortMatrixHandler.
 */
public class ViewPortHandler extends ViewPortMatrixHandler {
}
