/*
 * Builds the day-chart pages for one device and trims that device's cached day data first. The
 * constructor deletes cached days older than a kept number of days. It then adds fragments in page
 * order: a starter or solar chart depending on the model, then battery and state of charge, and a
 * booster chart last if one is marked connected.
 */
package de.meltetor.bblib.charts.day.bb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import app.chart.fragment.BatteryChartFragment;
import app.chart.fragment.BoosterChartFragment;
import app.chart.fragment.SocChartFragment;
import app.chart.fragment.SolarChartFragment;
import app.chart.fragment.StarterChartFragment;

import app.database.CacheDatabase;

import app.logging.FileLogger;

import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;

import java.util.Calendar;

public class BBDayPagerAdapter extends ChartFragmentPagerAdapter {

    public BBDayPagerAdapter(Context context, Bundle extras, FragmentManager fm) {
        super(fm, extras);

        FileLogger.debugFormat("BSHistoryPagerAdapter", "BSHistoryPagerAdapter() - ");

        String address = getDevice().getAddress();

        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The number of days to keep comes from preferences and is 3 when the key was never
        // written.
        int keepDays = lSharedPreferences.getInt("pref_key_keepDaydataDays", 3);
        Calendar minDateToKeep = Calendar.getInstance();
        minDateToKeep.add(Calendar.DAY_OF_YEAR, -keepDays);
        // With the default of 3, the cutoff is the current moment minus three days. It runs each
        // time an adapter is built, before any page exists.
        CacheDatabase.getInstance().deleteOldDays(address, minDateToKeep.getTime());

        // Basic models get the starter chart as the first page; every other model gets the solar
        // chart there.
        if (getDevice().isBasicModel()) {
            addFragment(instantiateFragment(fm, context,
                    StarterChartFragment.class.getName(), extras));
        }
        else {
            addFragment(instantiateFragment(fm, context,
                    SolarChartFragment.class.getName(), extras));
        }

        addFragment(instantiateFragment(fm, context,
                BatteryChartFragment.class.getName(), extras));

        addFragment(instantiateFragment(fm, context,
                SocChartFragment.class.getName(), extras));

        // The booster flag is stored per device address and counts as false when absent, so this
        // last page appears only once the flag was saved as true.
        if (lSharedPreferences.getBoolean("BOOSTER_CONNECTED_" + device.getAddress(), false)) {
            addFragment(instantiateFragment(fm, context,
                    BoosterChartFragment.class.getName(), extras));
        }
    }
}
