/*
 * Stores chart tab state in the default shared preferences. Selecting a tab stores its position
 * under a key built from the device model and the current online view type. Unselecting stores the
 * leaving chart's x scale and lowest visible x under the single pair of keys that
 * BaseLineChart.synchronizeViewport reads back. Reselecting only logs.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import app.logging.FileLogger;

public class ChartTabSelectionListener implements TabLayout.OnTabSelectedListener {

    private ChartFragmentPagerAdapter pagerAdapter;
    private SharedPreferences preferences;
    private Context context;

    public ChartTabSelectionListener(Context context, ChartFragmentPagerAdapter pagerAdapter) {
        this.context = context;
        this.pagerAdapter = pagerAdapter;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Example: view type 1 and a model named M give a key ending in "SelectedTab|M|1"; the adapter
     * must hold a device.
     */
    private String getSelectedTabKey() {
        int onlineViewType = preferences.getInt("de.meltetor.bblib.online.BaseOnlineActivity.OnlineViewType", 1);
        return "de.meltetor.bblib.online.BaseOnlineActivity.SelectedTab" + "|" + pagerAdapter.getDevice().getModel().name() + "|" + onlineViewType;
    }

    /**
     * Logged as unselect. The saved scale and lowest x are restored by synchronizeViewport when
     * synchronizing is on and it is not the first synchronize.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        FileLogger.verbose("OnTabSelectedListener", String.format("onTabUnselected() - position=%d", position));
        // The fragment's root view is taken as the chart; it is null before the view exists or
        // after it is destroyed, and then nothing is saved.
        ViewportSynchronizable chart = (ViewportSynchronizable) pagerAdapter.getItem(position).getView();
        if (chart != null) {
            FileLogger.debugFormat("OnTabSelectedListener",
                    String.format("onTabUnselected() - class=%s", chart.getClass().getName()));
            float scaleX = chart.getScaleX();
            float lowestVisibleX = chart.getLowestVisibleX();
            FileLogger.debugFormat("OnTabSelectedListener",
                    String.format("onTabUnselected() - saving scale=%3.2f, lowestX=%3.2f", scaleX, lowestVisibleX));
            // One pair of keys is shared by all tabs, so the chart shown next can restore the
            // window of the one just left.
            preferences.edit().putFloat("pref_key_chart_scale", scaleX).apply();
            preferences.edit().putFloat("pref_key_chart_visiblex", lowestVisibleX).apply();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        FileLogger.verbose("OnTabSelectedListener", String.format("onTabSelected() - position=%d", position));
        preferences.edit().putInt(getSelectedTabKey(), position).apply();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        FileLogger.verbose("OnTabSelectedListener", String.format("onTabReselected() - position=%d", position));
    }
}
