/*
 * Builds the relay settings screen and moves values between its widgets and a RelaySettings
 * object. onCreatePreferences inflates the preference resource and copies the activity's
 * RelaySettings into the widgets through applySettings. It then ties each threshold to its
 * neighbours with range checks and walks the tree once to write every summary and enabled state.
 * While the fragment is resumed it listens to SharedPreferences, so each later edit refreshes that
 * one preference through updatePreferenceState, and buildSettings reads the widgets back into a
 * fresh RelaySettings. Integer thresholds are bounded by changing picker limits, while decimal and
 * time thresholds each get a checker object as their change listener.
 */
package de.meltetor.bblib.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.base.BleDevice;
import app.base.StringRes;
import app.base.StyleIds;

import app.logging.FileLogger;

import app.settings.DecimalPreferenceChecker;
import app.settings.PreferenceHelper;
import app.settings.TimePreferenceChecker;

import app.solar.RelaySettings;

/**
 * Acts as its own SharedPreferences listener. It must be hosted by a BaseDeviceSettingsActivity
 * and be given arguments, or onCreatePreferences fails.
 */
public class RelaisSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Device passed in through the fragment arguments; in the shown code it is only read and
     * logged.
     */
    protected BleDevice selectedDevice;
    /**
     * Set to true by every updatePreferenceState call and set to false once onCreatePreferences
     * has finished its first summary pass; isInitializing and setInitializing expose it to other
     * code.
     */
    protected boolean initializing;


    @Override
    public void onPause() {
        FileLogger.debugFormat("RelaisSettingsFragment", "onPause() - ");
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so edits are observed only
        // while the fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        FileLogger.debugFormat("RelaisSettingsFragment", "onResume() - ");
        super.onResume();
        // Registration happens after onCreatePreferences has run, so writes made during setup by
        // applySettings and by bound clamping do not reach onSharedPreferenceChanged; the explicit
        // pass at the end of onCreatePreferences sets those summaries instead.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStart() {
        FileLogger.debugFormat("RelaisSettingsFragment", "onStart() - ");
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debugFormat("RelaisSettingsFragment", "onCreate() - ");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FileLogger.debugFormat("RelaisSettingsFragment", "onCreatePreferences() - ");

        // Inflating must come first, because every later lookup by key returns null until the
        // resource has added the preferences.
        setPreferencesFromResource(StyleIds.relais_settings, rootKey);

        // getArguments() must not be null here. The parcelable is read under this fixed key, and a
        // missing entry leaves selectedDevice null.
        selectedDevice = getArguments().getParcelable("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("onCreatePreferences() - BlueDevice=%s", selectedDevice));
        // Casting the host activity means the fragment only works inside
        // BaseDeviceSettingsActivity. The device values are written before the range setup below
        // because those calls read neighbour values to compute limits and to clamp the current
        // value.
        RelaySettings settings = ((BaseDeviceSettingsActivity) getActivity()).getSettings().getRelaySettings();
        applySettings(settings);

        // SOC pair: the off threshold names the on threshold as its lower neighbour. With on at 20
        // and distance 1, the off picker's minimum becomes 21, and the on picker's maximum becomes
        // the off value minus 1.
        setupNumberPickerRange("pref_bb_relais_settings_soclowerpercentoff_key", 0, 100,
                "pref_bb_relais_settings_soclowerpercenton_key", null, 1);
        setupNumberPickerRange("pref_bb_relais_settings_soclowerpercenton_key", 0, 100,
                null, "pref_bb_relais_settings_soclowerpercentoff_key", 1);
        // The four board voltage thresholds form a chain in which each key names its next lower
        // and next higher key. Neighbours are passed in the order low on, low off, high off, high
        // on. What DecimalPreferenceChecker does with them and with the 0.01 step is decided
        // inside that class.
        setupFloatRange("pref_bb_relais_settings_boardvoltagehighon_key", 0f, 65.53f,
                "pref_bb_relais_settings_boardvoltagehighoff_key", null, 0.01f);
        setupFloatRange("pref_bb_relais_settings_boardvoltagehighoff_key", 0f, 65.53f,
                "pref_bb_relais_settings_boardvoltagelowoff_key", "pref_bb_relais_settings_boardvoltagehighon_key", 0.01f);
        setupFloatRange("pref_bb_relais_settings_boardvoltagelowoff_key", 0f, 65.53f,
                "pref_bb_relais_settings_boardvoltagelowon_key", "pref_bb_relais_settings_boardvoltagehighoff_key", 0.01f);
        setupFloatRange("pref_bb_relais_settings_boardvoltagelowon_key", 0f, 65.53f,
                null, "pref_bb_relais_settings_boardvoltagelowoff_key", 0.01f);
        // Same four-link chain as the board voltages, here for the starter voltage thresholds.
        setupFloatRange("pref_bb_relais_settings_startvoltagehighon_key", 0f, 65.53f,
                "pref_bb_relais_settings_startvoltagehighoff_key", null, 0.01f);
        setupFloatRange("pref_bb_relais_settings_startvoltagehighoff_key", 0f, 65.53f,
                "pref_bb_relais_settings_startvoltagelowoff_key", "pref_bb_relais_settings_startvoltagehighon_key", 0.01f);
        setupFloatRange("pref_bb_relais_settings_startvoltagelowoff_key", 0f, 65.53f,
                "pref_bb_relais_settings_startvoltagelowon_key", "pref_bb_relais_settings_startvoltagehighoff_key", 0.01f);
        setupFloatRange("pref_bb_relais_settings_startvoltagelowon_key", 0f, 65.53f,
                null, "pref_bb_relais_settings_startvoltagelowoff_key", 0.01f);
        // Temperature thresholds are integer pickers chained like the voltages. Middle keys are
        // bounded from both sides, so temphighoff ends up with two stacked listeners: one from the
        // temphighon setup and one from the templowoff setup.
        setupNumberPickerRange("pref_bb_relais_settings_temphighon_key", 0, 255, "pref_bb_relais_settings_temphighoff_key", null, 1);
        setupNumberPickerRange("pref_bb_relais_settings_temphighoff_key", 0, 255, "pref_bb_relais_settings_templowoff_key", "pref_bb_relais_settings_temphighon_key", 1);
        setupNumberPickerRange("pref_bb_relais_settings_templowoff_key", 0, 255, "pref_bb_relais_settings_templowon_key", "pref_bb_relais_settings_temphighoff_key", 1);
        setupNumberPickerRange("pref_bb_relais_settings_templowon_key", 0, 255, null, "pref_bb_relais_settings_templowoff_key", 1);
        // Solar current has a single pair, with on named above off and a 0.1 step.
        setupFloatRange("pref_bb_relais_settings_solarcurrenton_key", 0f, 65.53f,
                "pref_bb_relais_settings_solarcurrentoff_key", null, 0.1f);
        setupFloatRange("pref_bb_relais_settings_solarcurrentoff_key", 0f, 65.53f,
                null, "pref_bb_relais_settings_solarcurrenton_key", 0.1f);
        // In each time slot the off time names the on time as its lower neighbour, and the on time
        // names the off time as its upper neighbour. Distance 0 is handed to TimePreferenceChecker
        // together with the 00:00 and 23:59 limits.
        setupTimeRange("pref_bb_relais_settings_time2off_key", "00:00", "23:59",
                "pref_bb_relais_settings_time2on_key", null, 0);
        setupTimeRange("pref_bb_relais_settings_time2on_key", "00:00", "23:59",
                null, "pref_bb_relais_settings_time2off_key", 0);
        setupTimeRange("pref_bb_relais_settings_time1off_key", "00:00", "23:59",
                "pref_bb_relais_settings_time1on_key", null, 0);
        setupTimeRange("pref_bb_relais_settings_time1on_key", "00:00", "23:59",
                null, "pref_bb_relais_settings_time1off_key", 0);

        // Writes every summary and enabled state once, because the SharedPreferences listener is
        // not registered yet at this point.
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
            Preference preference = preferenceScreen.getPreference(i);
            updatePreferenceRecursively(preference);
        }
        // Cleared after the pass, since each updatePreferenceState call above set the flag to
        // true.
        initializing = false;
    }

    /**
     * Copies a RelaySettings into the widgets, one setter per field. Float values go through
     * setFloatPreferenceSummary, which stores formatted text. Null Integer picker values become 0,
     * and the time setters pass the minute count through unchanged.
     */
    protected void applySettings(RelaySettings settings) {
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("setSettings() - %s", settings));

        setSwitchValue("pref_bb_relais_settings_invert_key", settings.isInvert());
        // Picker values are written here before the setup methods compute their neighbour bounds;
        // those setup calls clamp them afterwards.
        setNumberPickerValue("pref_bb_relais_settings_ontime_key", settings.getOnTimeMinutes());
        setNumberPickerValue("pref_bb_relais_settings_offdelay_key", settings.getOffDelayMinutes());
        setSwitchValue("pref_bb_relais_settings_socbased_key", settings.isSocBased());
        setNumberPickerValue("pref_bb_relais_settings_soclowerpercentoff_key", settings.getSocLowPercentOff());
        setNumberPickerValue("pref_bb_relais_settings_soclowerpercenton_key", settings.getSocLowPercentOn());
        setSwitchValue("pref_bb_relais_settings_boardvoltage_key", settings.isBoardVoltage());
        setFloatPreferenceSummary("pref_bb_relais_settings_boardvoltagehighon_key", settings.getBoardVoltageHighOn());
        setFloatPreferenceSummary("pref_bb_relais_settings_boardvoltagehighoff_key", settings.getBoardVoltageHighOff());
        setFloatPreferenceSummary("pref_bb_relais_settings_boardvoltagelowoff_key", settings.getBoardVoltageLowOff());
        setFloatPreferenceSummary("pref_bb_relais_settings_boardvoltagelowon_key", settings.getBoardVoltageLowOn());
        setSwitchValue("pref_bb_relais_settings_startvoltage_key", settings.getStarterVoltage());
        setFloatPreferenceSummary("pref_bb_relais_settings_startvoltagehighon_key", settings.getStartVoltageHighOn());
        setFloatPreferenceSummary("pref_bb_relais_settings_startvoltagehighoff_key", settings.getStartVoltageHighOff());
        setFloatPreferenceSummary("pref_bb_relais_settings_startvoltagelowoff_key", settings.getStartVoltageLowOff());
        setFloatPreferenceSummary("pref_bb_relais_settings_startvoltagelowon_key", settings.getStartVoltageLowOn());
        setSwitchValue("pref_bb_relais_settings_temp_key", settings.getTemperature());
        setNumberPickerValue("pref_bb_relais_settings_temphighon_key", settings.getTemperatureHighOn());
        setNumberPickerValue("pref_bb_relais_settings_temphighoff_key", settings.getTemperatureHighOff());
        setNumberPickerValue("pref_bb_relais_settings_templowoff_key", settings.getTemperatureLowOff());
        setNumberPickerValue("pref_bb_relais_settings_templowon_key", settings.getTemperatureLowOn());
        setSwitchValue("pref_bb_relais_settings_solarcurrent_key", settings.getSolarCurrent());
        setFloatPreferenceSummary("pref_bb_relais_settings_solarcurrenton_key", settings.getSolarCurrentHighOn());
        setFloatPreferenceSummary("pref_bb_relais_settings_solarcurrentoff_key", settings.getSolarCurrentHighOff());
        setSwitchValue("pref_bb_relais_settings_time_key", settings.getTime());
        setTimePreferenceValue("pref_bb_relais_settings_time2off_key", settings.getTime2Off());
        setTimePreferenceValue("pref_bb_relais_settings_time2on_key", settings.getTime2On());
        setTimePreferenceValue("pref_bb_relais_settings_time1off_key", settings.getTime1Off());
        setTimePreferenceValue("pref_bb_relais_settings_time1on_key", settings.getTime1On());
    }

    protected EditTextPreference getEditTextPreference(String key) {
        // The generic findPreference result is cast to EditTextPreference on return, so a key
        // bound to another preference type throws ClassCastException here.
        return getPreferenceManager().findPreference(key);
    }

    // Accepts both decimal separators and strips padding and other non-numeric characters
    protected Float getFloatPreferenceValue(String key) {
        // Example: the text " 12,500", written by setFloatPreferenceSummary under a comma locale,
        // becomes " 12.500", then "12.500" after stripping, giving 12.5f. The filter also drops a
        // minus sign. Text with no digits left, or with two dots, makes Float.valueOf throw
        // NumberFormatException.
        return Float.valueOf(getEditTextPreference(key).getText().replace(',', '.').replaceAll("[^\\d.]", ""));
    }

    protected NumberPickerPreference getNumberPickerPreference(String key) {
        return getPreferenceManager().findPreference(key);
    }

    protected Integer getNumberPickerValue(String key) {
        return getNumberPickerPreference(key).getValue();
    }

    protected Preference getPreference(String key) {
        return getPreferenceManager().findPreference(key);
    }

    /**
     * Reads the current widget state rather than SharedPreferences, mirroring applySettings field
     * for field. Disabled thresholds are still read. Any decimal field whose text cannot be parsed
     * makes the whole build fail with the exception from getFloatPreferenceValue.
     */
    protected RelaySettings buildSettings(){
        RelaySettings settings = new RelaySettings();
        settings.setInvert(isSwitchChecked("pref_bb_relais_settings_invert_key"));
        settings.setOnTimeMinutes(getNumberPickerValue("pref_bb_relais_settings_ontime_key"));
        settings.setOffDelayMinutes(getNumberPickerValue("pref_bb_relais_settings_offdelay_key"));
        settings.setSocBased(isSwitchChecked("pref_bb_relais_settings_socbased_key"));
        settings.setSocLowPercentOff(getNumberPickerValue("pref_bb_relais_settings_soclowerpercentoff_key"));
        settings.setSocLowPercentOn(getNumberPickerValue("pref_bb_relais_settings_soclowerpercenton_key"));
        settings.setBoardVoltage(isSwitchChecked("pref_bb_relais_settings_boardvoltage_key"));
        settings.setBoardVoltageHighOn(getFloatPreferenceValue("pref_bb_relais_settings_boardvoltagehighon_key"));
        settings.setBoardVoltageHighOff(getFloatPreferenceValue("pref_bb_relais_settings_boardvoltagehighoff_key"));
        settings.setBoardVoltageLowOff(getFloatPreferenceValue("pref_bb_relais_settings_boardvoltagelowoff_key"));
        settings.setBoardVoltageLowOn(getFloatPreferenceValue("pref_bb_relais_settings_boardvoltagelowon_key"));
        settings.setStarterVoltage(isSwitchChecked("pref_bb_relais_settings_startvoltage_key"));
        settings.setStartVoltageHighOn(getFloatPreferenceValue("pref_bb_relais_settings_startvoltagehighon_key"));
        settings.setStartVoltageHighOff(getFloatPreferenceValue("pref_bb_relais_settings_startvoltagehighoff_key"));
        settings.setStartVoltageLowOff(getFloatPreferenceValue("pref_bb_relais_settings_startvoltagelowoff_key"));
        settings.setStartVoltageLowOn(getFloatPreferenceValue("pref_bb_relais_settings_startvoltagelowon_key"));
        settings.setTemperature(isSwitchChecked("pref_bb_relais_settings_temp_key"));
        settings.setTemperatureHighOn(getNumberPickerValue("pref_bb_relais_settings_temphighon_key"));
        settings.setTemperatureHighOff(getNumberPickerValue("pref_bb_relais_settings_temphighoff_key"));
        settings.setTemperatureLowOff(getNumberPickerValue("pref_bb_relais_settings_templowoff_key"));
        settings.setTemperatureLowOn(getNumberPickerValue("pref_bb_relais_settings_templowon_key"));
        settings.setSolarCurrent(isSwitchChecked("pref_bb_relais_settings_solarcurrent_key"));
        settings.setSolarCurrentHighOn(getFloatPreferenceValue("pref_bb_relais_settings_solarcurrenton_key"));
        settings.setSolarCurrentHighOff(getFloatPreferenceValue("pref_bb_relais_settings_solarcurrentoff_key"));
        settings.setTime(isSwitchChecked("pref_bb_relais_settings_time_key"));
        settings.setTime2Off(getTimePreferenceValue("pref_bb_relais_settings_time2off_key"));
        settings.setTime2On(getTimePreferenceValue("pref_bb_relais_settings_time2on_key"));
        settings.setTime1Off(getTimePreferenceValue("pref_bb_relais_settings_time1off_key"));
        settings.setTime1On(getTimePreferenceValue("pref_bb_relais_settings_time1on_key"));
        return settings;
    }

    protected SwitchPreferenceCompat getSwitchPreference(String key) {
        return (SwitchPreferenceCompat) getPreferenceManager().findPreference(key);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
         // findPreference returns null for keys not on this screen, and updatePreferenceState
         // ignores null, so only preferences shown here are refreshed.
         updatePreferenceState(findPreference(key));
    }

    protected boolean isSwitchChecked(String key) {
        return getSwitchPreference(key).isChecked();
    }

    /**
     * Despite the name, this sets the stored text, not the summary. "%7.3f" pads to seven
     * characters with three decimals, so 12.5 becomes " 12.500". String.format uses the default
     * locale, so the separator may be a comma, which is why getFloatPreferenceValue maps commas
     * back to dots.
     */
    protected void setFloatPreferenceSummary(String key, Float value) {
        EditTextPreference editTextPref = getEditTextPreference(key);
        editTextPref.setText(String.format("%7.3f", value));
    }

    protected void setNumberPickerValue(String key, Integer value) {
        NumberPickerPreference numberPickerPreference = getNumberPickerPreference(key);
        // A missing device value is shown as 0 rather than leaving the picker's previous value.
        if (value == null) {
            numberPickerPreference.setValue(0);
        }
        else {
            numberPickerPreference.setValue(value);
        }
    }

    protected void setSwitchValue(String key, boolean value) {
        getSwitchPreference(key).setChecked(value);
    }

    protected TimePreference getTimePreference(String key) {
        return (TimePreference) getPreferenceManager().findPreference(key);
    }

    protected Integer getTimePreferenceValue(String key) {
        // Times travel as a single Integer minute count; conversion to and from the displayed form
        // happens inside TimePreference.
        return getTimePreference(key).getTotalMinutes();
    }

    protected void setTimePreferenceValue(String key, Integer totalMinutes) {
        getTimePreference(key).setTotalMinutes(totalMinutes);
    }

    // Refreshes the summary of a preference, or enables/disables the preferences a switch controls
    protected void updatePreferenceState(Preference pref) {
        // Null arrives from onSharedPreferenceChanged for keys this screen does not hold.
        if (pref == null) return;
        // The flag is raised on every call; only onCreatePreferences and setInitializing lower it
        // again.
        initializing = true;
        String key = pref.getKey();
        // Switch keys toggle the enabled state of the thresholds they govern. Value keys get a
        // summary built by the PreferenceHelper method for their kind (number, float, temperature
        // or time) from the given string resource.
        switch (key) {
        case "pref_bb_relais_settings_ontime_key":
            PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.pref_bb_relais_settings_ontime_summary);
            break;
        case "pref_bb_relais_settings_offdelay_key":
            PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.pref_bb_relais_settings_offdelay_summary);
            break;
        case "pref_bb_relais_settings_socbased_key": {
            // Disabling only greys the thresholds out; their values stay stored and are still read
            // by buildSettings.
            boolean socbased = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_soclowerpercentoff_key").setEnabled(socbased);
            getPreference("pref_bb_relais_settings_soclowerpercenton_key").setEnabled(socbased);
        }
        break;
        case "pref_bb_relais_settings_soclowerpercentoff_key":
            PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.pref_bb_relais_settings_soclowerpercentoff_summary);
            break;
        case "pref_bb_relais_settings_soclowerpercenton_key":
            PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.pref_bb_relais_settings_soclowerpercenton_summary);
            break;
        case "pref_bb_relais_settings_boardvoltage_key": {
            boolean boardvoltage = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_boardvoltagehighon_key").setEnabled(boardvoltage);
            getPreference("pref_bb_relais_settings_boardvoltagehighoff_key").setEnabled(boardvoltage);
            getPreference("pref_bb_relais_settings_boardvoltagelowoff_key").setEnabled(boardvoltage);
            getPreference("pref_bb_relais_settings_boardvoltagelowon_key").setEnabled(boardvoltage);
        }
        break;
        case "pref_bb_relais_settings_boardvoltagehighon_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_boardvoltagehighon_summary);
            break;
        case "pref_bb_relais_settings_boardvoltagehighoff_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_boardvoltagehighoff_summary);
            break;
        case "pref_bb_relais_settings_boardvoltagelowoff_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_boardvoltagelowoff_summary);
            break;
        case "pref_bb_relais_settings_boardvoltagelowon_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_boardvoltagelowon_summary);
            break;
        case "pref_bb_relais_settings_startvoltage_key": {
            boolean startvoltage = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_startvoltagehighon_key").setEnabled(startvoltage);
            getPreference("pref_bb_relais_settings_startvoltagehighoff_key").setEnabled(startvoltage);
            getPreference("pref_bb_relais_settings_startvoltagelowoff_key").setEnabled(startvoltage);
            getPreference("pref_bb_relais_settings_startvoltagelowon_key").setEnabled(startvoltage);
        }
        break;
        case "pref_bb_relais_settings_startvoltagehighon_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_startvoltagehighon_summary);
            break;
        case "pref_bb_relais_settings_startvoltagehighoff_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_startvoltagehighoff_summary);
            break;
        case "pref_bb_relais_settings_startvoltagelowoff_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_startvoltagelowoff_summary);
            break;
        case "pref_bb_relais_settings_startvoltagelowon_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_startvoltagelowon_summary);
            break;
        case "pref_bb_relais_settings_temp_key": {
            boolean temp = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_temphighon_key").setEnabled(temp);
            getPreference("pref_bb_relais_settings_temphighoff_key").setEnabled(temp);
            getPreference("pref_bb_relais_settings_templowoff_key").setEnabled(temp);
            getPreference("pref_bb_relais_settings_templowon_key").setEnabled(temp);
        }
        break;
        case "pref_bb_relais_settings_temphighon_key":
            PreferenceHelper.setSummaryFromTemperature(getActivity(), pref, StringRes.pref_bb_relais_settings_temphighon_summary);
            break;
        case "pref_bb_relais_settings_temphighoff_key":
            PreferenceHelper.setSummaryFromTemperature(getActivity(), pref, StringRes.pref_bb_relais_settings_temphighoff_summary);
            break;
        case "pref_bb_relais_settings_templowoff_key":
            PreferenceHelper.setSummaryFromTemperature(getActivity(), pref, StringRes.pref_bb_relais_settings_templowoff_summary);
            break;
        case "pref_bb_relais_settings_templowon_key":
            PreferenceHelper.setSummaryFromTemperature(getActivity(), pref, StringRes.pref_bb_relais_settings_templowon_summary);
            break;
        case "pref_bb_relais_settings_solarcurrent_key": {
            boolean solarcurrent = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_solarcurrenton_key").setEnabled(solarcurrent);
            getPreference("pref_bb_relais_settings_solarcurrentoff_key").setEnabled(solarcurrent);
        }
        break;
        case "pref_bb_relais_settings_solarcurrenton_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_solarcurrenton_summary);
            break;
        case "pref_bb_relais_settings_solarcurrentoff_key":
            PreferenceHelper.setSummaryFloat(getActivity(), pref, StringRes.pref_bb_relais_settings_solarcurrentoff_summary);
            break;
        case "pref_bb_relais_settings_time_key": {
            boolean time = isSwitchChecked(key);
            getPreference("pref_bb_relais_settings_time2off_key").setEnabled(time);
            getPreference("pref_bb_relais_settings_time2on_key").setEnabled(time);
            getPreference("pref_bb_relais_settings_time1off_key").setEnabled(time);
            getPreference("pref_bb_relais_settings_time1on_key").setEnabled(time);
        }
        break;
        case "pref_bb_relais_settings_time2off_key":
            PreferenceHelper.setSummaryFromTime(getActivity(), pref, StringRes.pref_bb_relais_settings_time2off_summary);
            break;
        case "pref_bb_relais_settings_time2on_key":
            PreferenceHelper.setSummaryFromTime(getActivity(), pref, StringRes.pref_bb_relais_settings_time2on_summary);
            break;
        case "pref_bb_relais_settings_time1off_key":
            PreferenceHelper.setSummaryFromTime(getActivity(), pref, StringRes.pref_bb_relais_settings_time1off_summary);
            break;
        case "pref_bb_relais_settings_time1on_key":
            PreferenceHelper.setSummaryFromTime(getActivity(), pref, StringRes.pref_bb_relais_settings_time1on_summary);
            break;

        default:
            // Fallback for keys not listed above: the summary shows the raw text or the picker
            // number, and preferences of other types are left unchanged.
            if (pref instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference) pref;
                pref.setSummary(editTextPref.getText());
            }
            else if (pref instanceof NumberPickerPreference) {
                NumberPickerPreference numberPickerPref = (NumberPickerPreference) pref;
                pref.setSummary(String.valueOf(numberPickerPref.getValue()));
            }
            break;
        }

    }

    /**
     * Depth-first walk that descends only into PreferenceCategory groups; every other preference,
     * including each switch, goes to updatePreferenceState. Switch keys are handled there too, so
     * after the first pass the enabled states match the switches.
     */
    void updatePreferenceRecursively(Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) pref;
            for (int j = 0; j < preferenceCategory.getPreferenceCount(); j++) {
                Preference prefChild = preferenceCategory.getPreference(j);
                updatePreferenceRecursively(prefChild);
            }
        }
        else {
            updatePreferenceState(pref);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
            // Custom preferences get their own dialog; all others fall back to the default one
            if (PreferenceHelper.showPreferenceDialog(preference, this) == null) {
                super.onDisplayPreferenceDialog(preference);
            }
    }

    public boolean isInitializing() {
        return initializing;
    }

    public void setInitializing(boolean initializing) {
        this.initializing = initializing;
    }

    /**
     * Installs one DecimalPreferenceChecker as the preference's change listener, replacing any
     * earlier listener. Unlike the picker bounds there is no wrapping, because each decimal key
     * gets exactly one checker that already holds both neighbours. A null neighbour key passes
     * null for that side.
     */
    protected void setupFloatRange(String key, float minimum, float maximum, String lowerPref, String upperPref, float step){
        EditTextPreference lower = lowerPref == null? null:getEditTextPreference(lowerPref);
        EditTextPreference upper = upperPref == null? null:getEditTextPreference(upperPref);
        DecimalPreferenceChecker floatPreferenceChecker = new DecimalPreferenceChecker(getActivity(), minimum, maximum, lower, upper, step);
        EditTextPreference pref = getPreferenceManager().findPreference(key);
        pref.setOnPreferenceChangeListener(floatPreferenceChecker);
    }

    /**
     * Sets the picker minimum to the larger of the given minimum and the lower neighbour's value
     * plus distance, then raises the current value to it if needed. When a neighbour is named, the
     * method also hooks that neighbour so the minimum follows its later changes.
     */
    protected void setupNumberPickerLowerBound(String key, int minimum, String lowerPref, int distance){
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("modifyNumberPickerLowerBound() - pref to modify=%s; min=%d, lower pref=%s", key, minimum, lowerPref));
        NumberPickerPreference pref = getPreferenceManager().findPreference(key);
        int min = minimum;

        // setOnPreferenceChangeListener holds one listener per preference. A neighbour in a chain
        // bounds two preferences, so the listener already on it is kept and called first.
        if (lowerPref != null) {
            NumberPickerPreference lowerPickerPref = getNumberPickerPreference(lowerPref);
            final Preference.OnPreferenceChangeListener previousListener = lowerPickerPref.getOnPreferenceChangeListener();
            // Example: minimum 0, neighbour at 40 and distance 1 give min 41; with the neighbour
            // at 0, min is 1.
            min = Math.max(min, lowerPickerPref.getValue() + distance);
            // Keep the minimum in step with the lower preference when it changes
            lowerPickerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A veto from the earlier listener rejects the change, and this bound is then
                    // left where it was.
                    if (previousListener != null && !previousListener.onPreferenceChange(preference, newValue)) {
                        return false;
                    }
                    Integer value = (Integer) newValue;
                    // newValue is used because the neighbour has not stored its new value yet when
                    // its change listener runs. Passing null as lowerPref only recomputes the
                    // minimum and clamps, without wrapping the listener again. Example: the
                    // neighbour changes to 30 with distance 1, min becomes 31, and a current value
                    // of 25 is raised to 31.
                    setupNumberPickerLowerBound(key, value + distance, null, distance);
                    // Returning true lets the neighbour store its new value.
                    return true;
                }
            });
        }
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("modifyNumberPickerLowerBound() - new min=%d", min));
        Integer actualValue = getNumberPickerValue(key);
        if (actualValue < min) {
            FileLogger.warningFormat("RelaisSettingsFragment",  String.format("modifyNumberPickerLowerBound() - actual value %d is lower than min value %d, adjusting it to min value", actualValue, min));
            // Clamping writes through setNumberPickerValue, so the stored value changes as well,
            // not only the picker's range.
            setNumberPickerValue(key, min);
        }
        pref.setMinValue(min);
    }

    protected void setupNumberPickerRange(String key, int minimum, int maximum, String lowerPref, String upperPref, int distance){
        // The upper bound is applied before the lower one, so if the neighbours leave no room the
        // lower clamp runs last and decides the value. Example: range 0 to 100 with the upper
        // neighbour at 50 and distance 1 caps at 49; a lower neighbour at 20 sets the floor at 21.
        setupNumberPickerUpperBound(key, maximum, upperPref, distance);
        setupNumberPickerLowerBound(key, minimum, lowerPref, distance);
    }

    /**
     * Mirror of setupNumberPickerLowerBound: the maximum becomes the smaller of the given maximum
     * and the upper neighbour's value minus distance, and the current value is lowered to it.
     */
    protected void setupNumberPickerUpperBound(String key, int maximum, String upperPref, int distance){
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("modifyNumberPickerUpperBound() - pref to modify=%s; max=%d, upper pref=%s", key, maximum, upperPref));
        NumberPickerPreference pref = getPreferenceManager().findPreference(key);

        int max = maximum;
        if (upperPref != null) {
            NumberPickerPreference upperPickerPref = getNumberPickerPreference(upperPref);
            // Example: maximum 255, neighbour at 80 and distance 1 give max 79; a neighbour at 0
            // gives -1.
            max = Math.min(max, upperPickerPref.getValue() - distance);
            final Preference.OnPreferenceChangeListener previousListener = upperPickerPref.getOnPreferenceChangeListener();
            // Keep the maximum in step with the upper preference when it changes
            upperPickerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (previousListener != null && !previousListener.onPreferenceChange(preference, newValue)) {
                        return false;
                    }
                    Integer value = (Integer) newValue;
                    // newValue is used because the neighbour has not stored its value yet. A null
                    // upperPref recomputes only the maximum and keeps the listener from being
                    // wrapped again.
                    setupNumberPickerUpperBound(key, value - distance, null, distance);
                    return true;
                }
            });
        }
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("modifyNumberPickerUpperBound() - new max=%d", max));
        Integer actualValue = getNumberPickerValue(key);
        if (actualValue > max) {
            FileLogger.warningFormat("RelaisSettingsFragment",  String.format("modifyNumberPickerUpperBound() - actual value %d is higher than max value %d, adjusting it to max value", actualValue, max));
            setNumberPickerValue(key, max);
        }
        pref.setMaxValue(max);
    }

    /**
     * Same pattern as setupFloatRange for time preferences. Each key gets one
     * TimePreferenceChecker, built from the limit strings, the neighbours and the distance, and it
     * replaces any earlier listener.
     */
    protected void setupTimeRange(String key, String minimum, String maximum, String lowerPref, String upperPref, int distance){
        FileLogger.debugFormat("RelaisSettingsFragment", String.format("modifyTimeRange() - pref to modify=%s; min=%s, max=%s, distance=%d", key, minimum, maximum, distance));
        TimePreference lower = lowerPref == null? null:getTimePreference(lowerPref);
        TimePreference upper = upperPref == null? null:getTimePreference(upperPref);
        TimePreferenceChecker timePreferenceChecker = new TimePreferenceChecker(getActivity(), minimum, maximum, lower, upper, distance);
        TimePreference pref = getPreferenceManager().findPreference(key);
        pref.setOnPreferenceChangeListener(timePreferenceChecker);
    }

}
