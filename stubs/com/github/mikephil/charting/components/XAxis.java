// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.components;

/** The x axis; its labels are drawn above the content box. */
public class XAxis extends AxisBase {
}
