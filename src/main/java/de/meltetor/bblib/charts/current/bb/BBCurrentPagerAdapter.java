/*
 * Builds the pager of current-value charts for one device. It first deletes cached events older
 * than the configured number of hours, then adds fragments in a fixed page order chosen by the
 * device model, the version checks and preferences. The order is the battery page, then either the
 * starter chart on basic models or a solar chart plus an optional angle chart, then
 * SocChartFragment and TempChartFragment, an optional booster page and, when isVersionAtLeast136
 * holds, the mix page last.
 */
package de.meltetor.bblib.charts.current.bb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import angle.AngleChartFragment;

import app.database.CacheDatabase;

import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;

import java.util.Calendar;

import app.logging.FileLogger;

public class BBCurrentPagerAdapter extends ChartFragmentPagerAdapter
{
    public BBCurrentPagerAdapter(Context context, Bundle arguments, FragmentManager fm)
    {
        super(fm, arguments);
        FileLogger.debugFormat("BBCurrentPagerAdapter",
                "BBCurrentPagerAdapter() - ");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read as an int and defaulting to one hour.
        int hours = prefs.getInt("pref_key_keepCurrentdataHours", 1);
        Calendar cal = Calendar.getInstance();
        // Example: keeping 1 hour at 14:30 sets the cutoff to 13:30, so this device's events
        // before 13:30 are deleted before any fragment is created.
        cal.add(Calendar.HOUR_OF_DAY, -hours);

        // keep max. hours from Settings
        FileLogger.debugFormat("BBCurrentPagerAdapter",
                String.format("deleteOldEntries() - Hours to keep from settings=%d", hours));
        // getDevice() is used right after the base constructor, so the device must already be
        // available from it.
        CacheDatabase.getInstance().deleteOldEvents(getDevice().getAddress(), cal.getTime());

        // Batteriefragment anfügen
        Fragment batteryFragment = instantiateFragment(fm, context,
                BatteryFragment.class.getName(),
                arguments);
        addFragment(batteryFragment);

        // Solarfragment anfügen
        Fragment solarFragment;

        // Basic models get the starter chart in the solar slot and never the angle chart.
        if (getDevice().isBasicModel()) {
            solarFragment = instantiateFragment(fm, context, StarterChartFragment.class.getName(),
                    arguments);
            addFragment(solarFragment);
        }
        else {
            // read setting
            String valuePref = prefs.getString("pref_key_solar_value", "10");
            FileLogger.debugFormat("BBCurrentPagerAdapter",
                    "BBCurrentPagerAdapter() - Solar Value=%s",
                    valuePref);

            // Only the exact string "10" selects the solar current chart; any other stored value,
            // such as "20", gives the solar power chart.
            if ("10".equals(valuePref)) {
                solarFragment = instantiateFragment(fm, context,
                        SolarCurrentChartFragment.class.getName(),
                        arguments);
                addFragment(solarFragment);
            }
            else {
                solarFragment = instantiateFragment(fm, context,
                        SolarPowerChartFragment.class.getName(),
                        arguments);
                addFragment(solarFragment);
            }

            // Anfügen des Winkel-Diagramms, wenn das Gerät die nötigen Daten liefert
            if (getDevice().getModel().hasAngleData() && getDevice().isVersionAtLeast204()) {
                Fragment angleFragment = instantiateFragment(fm, context,
                        AngleChartFragment.class.getName(),
                        arguments);
                addFragment(angleFragment);
            }
        }

        // Anfügen des SOC-Diagramms
        Fragment socFragment = instantiateFragment(fm, context,
                SocChartFragment.class.getName(),
                arguments);
        addFragment(socFragment);

        // Anfügen des Temperatur-Diagramms
        Fragment tempFragment = instantiateFragment(fm, context,
                TempChartFragment.class.getName(),
                arguments);
        addFragment(tempFragment);

        // Booster-Fragment?
        boolean boosterConnected = prefs.getBoolean("BOOSTER_CONNECTED_" + device.getAddress(),
                false);
        // Per-device flag under "BOOSTER_CONNECTED_" plus the address, default false; MixBarChart
        // reads the same key to decide its bar count.
        if (boosterConnected) {
            Fragment boosterFragment = instantiateFragment(fm, context,
                    BoosterFragment.class.getName(),
                    arguments);
            addFragment(boosterFragment);
        }

        // Mix-Fragment
        if (getDevice().isVersionAtLeast136()) {
            Fragment mixFragment = instantiateFragment(fm, context,
                    MixFragment.class.getName(),
                    arguments);
            addFragment(mixFragment);
        }
    }


}
