/*
 * Builds the history pages for a device whose pages can be shown as bars or lines. The constructor
 * first prunes the cached history for the device, using a size read from preferences. It then
 * reads whether a booster is connected and which chart style the user chose. The summary page is
 * always created, and the other pages are made as bar or line fragments to suit the style. All
 * pages are then added in one fixed order, with the summary page last.
 */
package de.meltetor.bblib.charts.history.bb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentManager;

import app.chart.fragments.BatteryCurrentBarFragment;
import app.chart.fragments.BatteryCurrentLineFragment;
import app.chart.fragments.BatterySocBarFragment;
import app.chart.fragments.BatterySocLineFragment;
import app.chart.fragments.BoosterChargeBarFragment;
import app.chart.fragments.BoosterChargeLineFragment;
import app.chart.fragments.MixFragment;
import app.chart.fragments.TemperatureBarFragment;
import app.chart.fragments.TemperatureLineFragment;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import de.meltetor.bblib.charts.BaseFragment;
import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;
import de.meltetor.bblib.charts.history.BatteryVoltageBarFragment;
import de.meltetor.bblib.charts.history.SolarChargeBarFragment;
import de.meltetor.bblib.charts.history.SolarChargeLineFragment;
import de.meltetor.bblib.charts.history.SolarPowerBarFragment;
import de.meltetor.bblib.charts.history.SolarPowerLineFragment;
import de.meltetor.bblib.charts.history.BatteryVoltageLineFragment;

public class BBHistoryPagerAdapter extends ChartFragmentPagerAdapter {

    public BBHistoryPagerAdapter(final Context context, final Bundle arguments, final FragmentManager fm) {
        // The arguments go to the base adapter first; getDevice() is only called after that.
        super(fm,arguments);

        FileLogger.debugFormat("BBHistoryPagerAdapter", "BBHistoryPagerAdapter() - ");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is 60 when the preference is unset; the number is passed on to
        // deleteOldHours for this device's address.
        int maxDbEntries = sharedPreferences.getInt("pref_key_graphMaxDbEntries2", 60);

        // The pruning runs each time the adapter is constructed, before any page fragment is
        // created.
        CacheDatabase.getInstance().deleteOldHours(getDevice().getAddress(), maxDbEntries);

        // These final locals must be assigned exactly once on every switch path, which is why the
        // default branch sets each one to null. Despite the "Bar" names, they hold line fragments
        // in case "30".
        final BaseFragment solarChargeBarFragment;
        final BaseFragment solarPowerBarFragment;
        final BaseFragment batteryCurrentBarFragment;
        final BaseFragment batteryVoltageBarFragment;
        final BaseFragment batterySocBarFragment;
        final BaseFragment temperatureBarFragment;
        final BaseFragment boosterChargeBarFragment;
        final BaseFragment batterySummaryFragment;


        boolean isWithBooster;

        // The key includes the device address, so each device has its own booster flag; an unset
        // flag means no booster.
        isWithBooster=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BOOSTER_CONNECTED_"+ getDevice().getAddress(),false);

        // The summary page is created before the style is read, so it exists whatever the setting.
        batterySummaryFragment=instantiateFragment(fm, context, MixFragment.class.getName(), arguments);


        String historyAsLine=PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_history_as_line2", "10");

        FileLogger.debugFormat("BBHistoryPagerAdapter", String.format("BBHistoryPagerAdapter() - HistoryAsLine=%s", historyAsLine));

        // "10" gives all bar pages. "20" gives bars except for the temperature page, which uses
        // TemperatureLineFragment. "30" gives all line pages. For example, "20" with a booster
        // gives five bar pages, a temperature line page, a booster bar page and the summary.
        switch (historyAsLine){
                case "10": {
                solarChargeBarFragment = instantiateFragment(fm, context, SolarChargeBarFragment.class.getName(), arguments);
                solarPowerBarFragment = instantiateFragment(fm, context, SolarPowerBarFragment.class.getName(), arguments);
                batteryVoltageBarFragment = instantiateFragment(fm, context, BatteryVoltageBarFragment.class.getName(), arguments);
                batteryCurrentBarFragment = instantiateFragment(fm, context, BatteryCurrentBarFragment.class.getName(), arguments);
                batterySocBarFragment = instantiateFragment(fm, context, BatterySocBarFragment.class.getName(), arguments);
                temperatureBarFragment = instantiateFragment(fm, context, TemperatureBarFragment.class.getName(), arguments);
                // Without a booster the booster slot stays null, and that null is still passed to
                // addFragment below.
                if(isWithBooster)
                    boosterChargeBarFragment = instantiateFragment(fm, context, BoosterChargeBarFragment.class.getName(), arguments);
                else
                    boosterChargeBarFragment=null;
            }
            break;
            case "20": {
                solarChargeBarFragment = instantiateFragment(fm, context, SolarChargeBarFragment.class.getName(), arguments);
                solarPowerBarFragment = instantiateFragment(fm, context, SolarPowerBarFragment.class.getName(), arguments);
                batteryVoltageBarFragment = instantiateFragment(fm, context, BatteryVoltageBarFragment.class.getName(), arguments);
                batteryCurrentBarFragment = instantiateFragment(fm, context, BatteryCurrentBarFragment.class.getName(), arguments);
                batterySocBarFragment = instantiateFragment(fm, context, BatterySocBarFragment.class.getName(), arguments);
                // This is the only difference from case "10": temperature is shown as a line.
                temperatureBarFragment = instantiateFragment(fm, context, TemperatureLineFragment.class.getName(), arguments);
                if(isWithBooster)
                    boosterChargeBarFragment = instantiateFragment(fm, context, BoosterChargeBarFragment.class.getName(), arguments);
                else
                    boosterChargeBarFragment=null;
            }
            break;
            case "30": {
                // Every chart page, including the optional booster page, uses its line variant
                // here.
                solarChargeBarFragment = instantiateFragment(fm, context, SolarChargeLineFragment.class.getName(), arguments);
                solarPowerBarFragment = instantiateFragment(fm, context, SolarPowerLineFragment.class.getName(), arguments);
                batteryVoltageBarFragment = instantiateFragment(fm, context, BatteryVoltageLineFragment.class.getName(), arguments);
                batteryCurrentBarFragment = instantiateFragment(fm, context, BatteryCurrentLineFragment.class.getName(), arguments);
                batterySocBarFragment = instantiateFragment(fm, context, BatterySocLineFragment.class.getName(), arguments);
                temperatureBarFragment = instantiateFragment(fm, context, TemperatureLineFragment.class.getName(), arguments);
                if (isWithBooster) {
                    boosterChargeBarFragment = instantiateFragment(fm, context, BoosterChargeLineFragment.class.getName(), arguments);
                }
                else{
                    boosterChargeBarFragment = null;
                }
            }
            break;
            default: {
                // Unknown setting: only the summary fragment gets created
                solarChargeBarFragment = null;
                solarPowerBarFragment = null;
                batteryVoltageBarFragment = null;
                batteryCurrentBarFragment = null;
                batterySocBarFragment = null;
                temperatureBarFragment = null;
                boosterChargeBarFragment = null;
            }
            break;
        }

        // The page order is set by these calls, not by the order of creation: solar charge, solar
        // power, voltage, current, state of charge, temperature, booster, summary. Null slots are
        // passed through as they are.
        addFragment(solarChargeBarFragment);
        addFragment(solarPowerBarFragment);
        addFragment(batteryVoltageBarFragment);
        addFragment(batteryCurrentBarFragment);
        addFragment(batterySocBarFragment);
        addFragment(temperatureBarFragment);
        addFragment(boosterChargeBarFragment);
        // The summary page is added last, so it follows the booster slot.
        addFragment(batterySummaryFragment);

    }


}
