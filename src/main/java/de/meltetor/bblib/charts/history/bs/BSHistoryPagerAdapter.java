/*
 * Builds the history pages for a device that has only four bar chart pages and no booster or style
 * choice. The constructor prunes the cached history for the device to a size read from
 * preferences. It then creates the solar charge, battery current, solar power and battery voltage
 * bar fragments from the same arguments. They are added to the pager in that order.
 */
package de.meltetor.bblib.charts.history.bs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import app.database.CacheDatabase;
import app.logging.FileLogger;
import de.meltetor.bblib.charts.BaseFragment;
import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;
import de.meltetor.bblib.charts.history.BatteryVoltageBarFragment;
import de.meltetor.bblib.charts.history.SolarChargeBarFragment;
import de.meltetor.bblib.charts.history.SolarPowerBarFragment;
import app.chart.fragments.BatteryCurrentBarFragment;

public class BSHistoryPagerAdapter extends ChartFragmentPagerAdapter {

    public BSHistoryPagerAdapter(final Context context, final Bundle arguments, final FragmentManager fm) {
        super(fm,arguments);

        FileLogger.debugFormat("BSHistoryPagerAdapter", "BSHistoryPagerAdapter() - ");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The same preference key and default of 60 as the other history adapter, so both adapters
        // prune to the same size.
        int maxDbEntries = sharedPreferences.getInt("pref_key_graphMaxDbEntries2", 60);

        // The cache for this device's address is pruned before the fragments are made, each time
        // the adapter is constructed.
        CacheDatabase.getInstance().deleteOldHours(getDevice().getAddress(), maxDbEntries);

        final BaseFragment solarChargeBarFragment;
        final BaseFragment solarPowerBarFragment;
        final BaseFragment batteryCurrentBarFragment;
        final BaseFragment batteryVoltageBarFragment;

        // Every page here is a bar fragment; no preference picks a line variant for this adapter.
        solarChargeBarFragment=instantiateFragment(fm, context, SolarChargeBarFragment.class.getName(), arguments);
        batteryCurrentBarFragment=instantiateFragment(fm, context, BatteryCurrentBarFragment.class.getName(), arguments);
        solarPowerBarFragment =instantiateFragment(fm, context, SolarPowerBarFragment.class.getName(), arguments);
        batteryVoltageBarFragment =instantiateFragment(fm, context, BatteryVoltageBarFragment.class.getName(), arguments);

        // Battery current comes second here, before solar power, unlike the other adapter, where
        // solar power follows solar charge.
        addFragment(solarChargeBarFragment);
        addFragment(batteryCurrentBarFragment);
        addFragment(solarPowerBarFragment);
        addFragment(batteryVoltageBarFragment);

    }


}
