/*
 * Builds the list of current-data chart tabs for one device. Before adding any tabs, it deletes
 * cached entries older than a configured number of hours. The tabs are added in a fixed order:
 * battery, solar current (only when the model has solar), starter, then temperature. That gives
 * three or four fragments. All tabs receive the same arguments bundle.
 */
package de.meltetor.bblib.charts.current.bs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;

import java.util.Calendar;

import app.database.CacheDatabase;

import app.logging.FileLogger;
import de.meltetor.bblib.charts.current.bb.BatteryFragment;
import de.meltetor.bblib.charts.current.bb.SolarCurrentChartFragment;
import de.meltetor.bblib.charts.current.bb.StarterChartFragment;
import de.meltetor.bblib.charts.current.bb.TempChartFragment;

public class BSCurrentPagerAdapter extends ChartFragmentPagerAdapter {
    public BSCurrentPagerAdapter(Context context, Bundle arguments, FragmentManager fragmentManager) {
        // The superclass receives the arguments first, and getDevice is used after that call.
        super(fragmentManager, arguments);

        FileLogger.debugFormat("BSCurrentPagerAdapter", "BSCurrentPagerAdapter() - ");

// clean up database from current date table entries before max hours age
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int defaultHoursToKeep = 1; // 1 hours default
        // When the preference is missing, the default of 1 hour applies.
        int hoursToKeep = defaultSharedPreferences.getInt("pref_key_keepCurrentdataHours", defaultHoursToKeep);

        Calendar oldDate = Calendar.getInstance();
        // The cutoff is the current time moved back by hoursToKeep. For example, with the default
        // it is one hour before now.
        oldDate.add(Calendar.HOUR_OF_DAY, -hoursToKeep);

        FileLogger.debugFormat("BSCurrentPagerAdapter",
                String.format("deleteOldEntries() - Hours to keep from settings=%d", hoursToKeep));
        // Deletion is limited to this device's address and to entries before the cutoff. It runs
        // before any fragment is created.
        CacheDatabase.getInstance().deleteOldEvents(getDevice().getAddress(), oldDate.getTime());


        addFragment(instantiateFragment(fragmentManager, context, BatteryFragment.class.getName(), arguments));
        // This is the same hasSolar check the solar chart fragments use internally, so the solar
        // tab exists only for models that can fill it.
        if (getDevice().getModel().hasSolar()) {
            addFragment(instantiateFragment(fragmentManager, context, SolarCurrentChartFragment.class.getName(), arguments));
        }
        addFragment(instantiateFragment(fragmentManager, context, StarterChartFragment.class.getName(), arguments));
        addFragment(instantiateFragment(fragmentManager, context, TempChartFragment.class.getName(), arguments));
    }
}
