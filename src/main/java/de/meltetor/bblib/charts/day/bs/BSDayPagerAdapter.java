/*
 * Builds the two day-chart pages, solar then battery, for one device. Before adding them, it
 * deletes cached days older than the kept number of days, which comes from the same preference key
 * and default as the other day adapter.
 */
package de.meltetor.bblib.charts.day.bs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import app.fragments.chart.BatteryChartFragment;
import app.fragments.chart.SolarChartFragment;

import app.database.CacheDatabase;

import app.logging.FileLogger;

import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;

import java.util.Calendar;

public class BSDayPagerAdapter extends ChartFragmentPagerAdapter {

    public BSDayPagerAdapter(Context context, Bundle extras, FragmentManager fm) {
        super(fm, extras);

        FileLogger.debugFormat("BSDayPagerAdapter", "BSDayPagerAdapter() - ");

        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 3 days when the preference is missing, giving a cutoff of the current moment
        // minus three days.
        int keepDays = lSharedPreferences.getInt("pref_key_keepDaydataDays", 3);
        Calendar minDateToKeep = Calendar.getInstance();
        minDateToKeep.add(Calendar.DAY_OF_YEAR, -keepDays);
        CacheDatabase.getInstance().deleteOldDays(getDevice().getAddress(), minDateToKeep.getTime());

        // Page order follows the order of addFragment calls: solar first, battery second.
        addFragment(instantiateFragment(fm, context,
                SolarChartFragment.class.getName(), extras));

        addFragment(instantiateFragment(fm, context,
                BatteryChartFragment.class.getName(), extras));
    }
}
