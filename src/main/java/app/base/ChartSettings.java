/*
 * Re-exports the app's layout resource ids under short names, so callers need no import of the
 * generated R class. Each field is a plain copy of an R id, so renaming a layout file changes only
 * the right-hand side here.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class ChartSettings {
    public static final int dataFragmentLayout = R.layout.data_fragment_layout;
    public static final int fragmentBbValueSolar = R.layout.fragment_bb_value_solar;
    public static final int fragmentBsClassic = R.layout.fragment_bs_classic;
    public static final int fragmentBsValue = R.layout.fragment_bs_value;
    public static final int layoutBasic = R.layout.layout_basic;
    public static final int layoutBooster = R.layout.layout_booster;
    public static final int layoutClassic = R.layout.layout_classic;
    public static final int historyFragment = R.layout.history_fragment;
    public static final int legendPopup = R.layout.legend_popup;
    public static final int legendRow = R.layout.legend_row;
    public static final int layoutOnlineDevice = R.layout.layout_online_device;
    public static final int layoutOfflineDevice = R.layout.layout_offline_device;
    public static final int layoutUpgradeDevice = R.layout.layout_upgrade_device;
    /**
     * marker_view names a layout of its own, while markerLayout and chartMarker both hold the
     * chart_marker id, so inflating either of those two gives the same layout.
     */
    public static final int marker_view = R.layout.marker_view;
    public static final int markerLayout = R.layout.chart_marker;
    public static final int chartMarker = R.layout.chart_marker;
    /**
     * This is the same id as LayoutIds.settingsActivity, so both names inflate one layout.
     */
    public static final int settingsLayout = R.layout.settings_activity;
    public static final int activityOnline = R.layout.activity_online;
    public static final int tabText = R.layout.tab_text;
}
