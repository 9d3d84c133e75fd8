/*
 * Shows a device's information and battery settings on an androidx preference screen, and converts
 * between that screen and a BatterySettings object. The superclass's onCreate calls
 * onCreatePreferences, which inflates the screen, reads the device from the fragment arguments,
 * removes entries the device or model lacks, caches the optional entries in fields and locks the
 * user and factory groups. applySettings then copies values in, drops optional entries the
 * settings leave null and unlocks the groups. getSettings reads the screen back, and the cached
 * fields decide which optional values it includes. Between onResume and onPause, each
 * shared-preference change goes to updatePreference, which refreshes summaries and persists
 * per-address values.
 */
package de.meltetor.bblib.settings;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.StringRes;
import base.XmlRes;
import app.logging.AppDialogs;
import app.logging.FileLogger;
import app.settings.DecimalPreferenceChecker;
import app.settings.PreferenceHelper;
import app.solar.BatterySettings;

import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

/**
 * The fragment listens to shared-preference changes itself; the listener is registered in onResume
 * and removed in onPause.
 */
public abstract class BaseDeviceSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cached handles to optional entries. Null means the entry was removed or never found, and
     * getSettings then leaves the matching value unset. They are set in onCreatePreferences and
     * cleared or looked up again in applySettings.
     */
    protected Preference addSolarPreference;
    protected Preference advertisingSwitchPreference;
    protected Preference analogStarterVoltagePreference;
    protected Preference trueRmsPreference;
    protected Preference starterVoltageGainTrimPreference;
    /**
     * Read from the fragment arguments in onCreatePreferences. Most methods dereference it, so
     * they depend on that method having run first.
     */
    protected BleDevice device;
    private SharedPreferences sharedPreferences;
    /**
     * Becomes true once an entry inside the user or factory group passes through updatePreference,
     * or once the config entry is refreshed. It is cleared at the end of onCreatePreferences and
     * exposed through isUpdated.
     */
    private boolean updated;
    private PreferenceScreen screen;
    private PreferenceGroup infoGroup;
    private PreferenceGroup userGroup;
    private PreferenceGroup factoryGroup;
    /**
     * Taken from device and used together with it to decide which booster and relay entries stay
     * on screen.
     */
    private DeviceModel model;
    private Preference deviceTypePreference;

    /**
     * Sets both the selectable and the enabled flag on the group's direct children only, so
     * entries nested deeper in a subgroup keep their own state. The group itself gets only its
     * selectable flag. A null group, for example one whose key is missing from the resource, is
     * ignored.
     */
    private void setSelectable(PreferenceGroup aGroup, boolean aSelectable) {
        FileLogger.debugFormat("BaseDeviceSettingsFragment",
                String.format("setSelectable() - setting preferences to selectable=%b", aSelectable));
        if (aGroup != null) {
            for (int i = 0; i < aGroup.getPreferenceCount(); i++) {
                Preference aPreference = aGroup.getPreference(i);
                if (aPreference != null) {
                    aPreference.setSelectable(aSelectable);
                    aPreference.setEnabled(aSelectable);
                }
            }
            aGroup.setSelectable(aSelectable);
        }
    }

    /**
     * Adds a click listener that toggles the switch of the given preference and shows a dialog
     * with the given string resource.
     *
     * @param aPreferenceKey   of the switch preference to add this listener to.
     * @param aSummaryStringId resource id of the text to be shown in the dialog.
     */
    public void addSwitchClickListener(String aPreferenceKey, final int aSummaryStringId) {
        // The key must exist on the screen and name a switch, because the result is used without a
        // null check and is cast inside the listener.
        Preference aSwitchPreference = getPreferenceScreen().findPreference(aPreferenceKey);
        aSwitchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SwitchPreferenceCompat aSwitchPreference = (SwitchPreferenceCompat) preference;
                // androidx runs a two-state entry's own toggle in onClick before it calls this
                // listener, so inverting the state here puts the switch back where it was. The
                // click therefore only shows the dialog, and returning true marks it as handled.
                aSwitchPreference.setChecked(!aSwitchPreference.isChecked());
                AppDialogs.showDialogResource(getActivity(), aSummaryStringId);

                return true;
            }
        });
    }

    /**
     * Copies the settings onto the screen and removes optional entries that the settings leave
     * null. onCreatePreferences must have run first, because device, model and the groups are used here.
     */
    public void applySettings(BatterySettings aBatterySettings) {
        // Each setter skips a key that is not on the screen, so values for removed entries are
        // silently dropped.
        setIntPreferenceValue("pref_key_device_bb_user_settings_C20CapacityAh",
                aBatterySettings.getC20CapacityAh());
        setBooleanPreferenceValue("pref_key_device_bb_user_settings_InvertCurrent",
                aBatterySettings.isInvertCurrent());
        // String.format uses the default locale, so 2.5 with "%3.1f" may be written as "2,5".
        // getFloatPreference turns the comma back into a dot when it reads the value.
        setFormattedText("pref_key_device_bb_user_settings_TailCurrentPercent",
                aBatterySettings.getTailCurrentPercent(), "%3.1f");
        setIntPreferenceValue("pref_key_device_bb_user_settings_ChargedVoltageMilliV",
                aBatterySettings.getChargedVoltageMilliV());
        setBooleanPreferenceValue("pref_key_device_bb_user_settings_Lithium", aBatterySettings.isLithium());
        setIntPreferenceValue("pref_key_device_bb_user_settings_ChargedTimeMinutes",
                aBatterySettings.getChargedTimeMinutes());
        setFormattedText("pref_key_device_bb_user_settings_PeukertCoefficient",
                aBatterySettings.getPeukertCoefficient(), "%3.2f");
        setIntPreferenceValue("pref_key_device_bb_user_settings_ChargeEfficiencyPercent",
                aBatterySettings.getChargeEfficiencyPercent());
        setIntPreferenceValue("pref_key_device_bb_user_settings_CurrentThresholdMilliA",
                aBatterySettings.getCurrentThresholdMilliA());
        setIntPreferenceValue("pref_key_device_bb_factory_settings_CurrentOffsetTrim",
                aBatterySettings.getCurrentOffsetTrim());
        setIntPreferenceValue("pref_key_device_bb_factory_settings_CurrentGainTrim",
                aBatterySettings.getCurrentGainTrim());
        setIntPreferenceValue("pref_key_device_bb_factory_settings_VoltageGainTrim",
                aBatterySettings.getVoltageGainTrim());
        setIntPreferenceValue("pref_key_device_bb_factory_settings_Sensors2", aBatterySettings.getConfigInfo());
        setIntPreferenceValue("pref_key_device_bb_factory_settings_TemperatureOffsetTrim",
                aBatterySettings.getTemperatureOffsetTrim());

        // For optional flags, null in the settings means there is no value, so the entry is
        // removed and its field cleared, and getSettings stops sending the value. A second call
        // finds the field already null and skips the removal.
        Boolean aAddSolar = aBatterySettings.getAddSolar();
        if (aAddSolar == null) {
            if (addSolarPreference != null) {
                PreferenceHelper.removePreference(getPreferenceManager(), userGroup, "pref_key_device_bb_user_settings_AddSolar");
                addSolarPreference = null;
            }
        } else {
            setBooleanPreferenceValue("pref_key_device_bb_user_settings_AddSolar", aAddSolar);
        }
        Boolean anAdvertizingSwitch = aBatterySettings.getAdvertizingSwitch();
        if (anAdvertizingSwitch == null) {
            if (advertisingSwitchPreference != null) {
                PreferenceHelper.removePreference(getPreferenceManager(), userGroup,
                        "pref_key_device_bb_user_settings_AdvertizingSwitch");
                advertisingSwitchPreference = null;
            }
        } else {
            setBooleanPreferenceValue("pref_key_device_bb_user_settings_AdvertizingSwitch",
                    anAdvertizingSwitch);
        }

        // The starter voltage entry stays if the device reports a booster or the model supports
        // one. Its field is looked up again so that it matches the screen after this call.
        if (!device.hasBooster() && !model.supportsBooster()) {
            PreferenceHelper.removePreference(getPreferenceManager(), userGroup,
                    "pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage");
            analogStarterVoltagePreference = null;
        } else {
            analogStarterVoltagePreference = getPreferenceManager()
                    .findPreference("pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage");
            setBooleanPreferenceValue("pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage",
                    aBatterySettings.getPreferAnalogStarterVoltage());
        }

        // This keeps True RMS only when the device both has a booster and supports true RMS.
        // onCreatePreferences removes it only when both are missing, so an entry kept there can
        // still be removed here.
        if (device.hasBooster() && device.supportsTrueRms()) {
            trueRmsPreference = getPreferenceManager().findPreference("pref_key_device_bb_user_settings_True_RMS");
            setBooleanPreferenceValue("pref_key_device_bb_user_settings_True_RMS", aBatterySettings.getTrueRMS());
        } else {
            PreferenceHelper.removePreference(getPreferenceManager(), userGroup, "pref_key_device_bb_user_settings_True_RMS");
            trueRmsPreference = null;
        }

        // This follows the same null rule as the optional flags above, but in the factory group.
        Integer aStarterVoltageGainTrim = aBatterySettings.getStarterVoltageGainTrim();
        if (aStarterVoltageGainTrim == null) {
            if (starterVoltageGainTrimPreference != null) {
                PreferenceHelper.removePreference(getPreferenceManager(), factoryGroup,
                        "pref_key_device_bb_factory_settings_StarterVoltageGainTrim");
                starterVoltageGainTrimPreference = null;
            }
        } else {
            setIntPreferenceValue("pref_key_device_bb_factory_settings_StarterVoltageGainTrim",
                    aStarterVoltageGainTrim);
        }

        // Unlocked only after every value above has been written, matching the lock set in onCreatePreferences.
        setSelectable(userGroup, true);
        setSelectable(factoryGroup, true);

        // This entry is taken from the info group in onCreatePreferences, not the user or factory group, so the two
        // calls above do not reach it.
        final Preference aConfigSwitch = getPreferenceScreen()
                .findPreference("pref_key_device_bb_factory_settings_Sensors2");
        if (aConfigSwitch != null) {
            aConfigSwitch.setEnabled(true);
        }
    }

    /**
     * Builds a BatterySettings from the current screen values. A removed number or switch entry
     * yields null for its value. Add solar and advertising are always set, and are null when their
     * entry is gone. The last three optional values are set only when their cached field is
     * non-null, so the removals in applySettings decide what is included.
     */
    protected BatterySettings getSettings() {
        Integer c20CapacityAh = getIntPreference("pref_key_device_bb_user_settings_C20CapacityAh");
        boolean isCurrentInverted = getBooleanPreference("pref_key_device_bb_user_settings_InvertCurrent");
        Float tailCurrentPercent = getFloatPreference("pref_key_device_bb_user_settings_TailCurrentPercent");
        Integer chargedVoltageMilliV = getIntPreference("pref_key_device_bb_user_settings_ChargedVoltageMilliV");
        boolean isLithium = getBooleanPreference("pref_key_device_bb_user_settings_Lithium");
        Integer chargedTimeMinutes = getIntPreference("pref_key_device_bb_user_settings_ChargedTimeMinutes");
        Float peukertCoefficient = getFloatPreference("pref_key_device_bb_user_settings_PeukertCoefficient");
        Integer chargeEfficiencyPercent =
                getIntPreference("pref_key_device_bb_user_settings_ChargeEfficiencyPercent");
        Integer currentThresholdMilliA =
                getIntPreference("pref_key_device_bb_user_settings_CurrentThresholdMilliA");
        Integer currentOffsetTrim = getIntPreference("pref_key_device_bb_factory_settings_CurrentOffsetTrim");
        Integer currentGainTrim = getIntPreference("pref_key_device_bb_factory_settings_CurrentGainTrim");
        Integer voltageGainTrim = getIntPreference("pref_key_device_bb_factory_settings_VoltageGainTrim");

        BatterySettings batterySettings = new BatterySettings(c20CapacityAh, isCurrentInverted,
                tailCurrentPercent, chargedVoltageMilliV,
                isLithium, chargedTimeMinutes, peukertCoefficient, chargeEfficiencyPercent,
                currentThresholdMilliA, currentOffsetTrim, currentGainTrim, voltageGainTrim);
        // The constructor call above passes twelve core values, and config info, temperature trim
        // and the optional values are applied afterwards through setters.
        batterySettings.setConfigInfo(getIntPreference("pref_key_device_bb_factory_settings_Sensors2"));
        batterySettings.setTemperatureOffsetTrim(
                getIntPreference("pref_key_device_bb_factory_settings_TemperatureOffsetTrim"));
        batterySettings.setAddSolar(getBooleanPreference("pref_key_device_bb_user_settings_AddSolar"));
        batterySettings.setAdvertizingSwitch(
                getBooleanPreference("pref_key_device_bb_user_settings_AdvertizingSwitch"));
        if (analogStarterVoltagePreference != null) {
            FileLogger.debugFormat("BaseDeviceSettingsFragment",
                    "getSettings() - aPreferAnalogVoltage is not null");
            batterySettings.setPreferAnalogStarterVoltage(
                    getBooleanPreference("pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage"));
        } else {
            FileLogger.debugFormat("BaseDeviceSettingsFragment",
                    "getSettings() - aPreferAnalogVoltage is null");
        }
        if (trueRmsPreference != null) {
            FileLogger.debugFormat("BaseDeviceSettingsFragment",
                    "getSettings() - aTrueRMS is not null");
            batterySettings.setTrueRMS(getBooleanPreference("pref_key_device_bb_user_settings_True_RMS"));
        } else {
            FileLogger.debugFormat("BaseDeviceSettingsFragment", "getSettings() - aTrueRMS is null");
        }
        if (starterVoltageGainTrimPreference != null) {
            FileLogger.debugFormat("BaseDeviceSettingsFragment",
                    "getSettings() - aStarterVoltageGainTrim is not null");
            batterySettings.setStarterVoltageGainTrim(
                    getIntPreference("pref_key_device_bb_factory_settings_StarterVoltageGainTrim"));
        } else {
            FileLogger.debugFormat("BaseDeviceSettingsFragment",
                    "getSettings() - aStarterVoltageGainTrim is null");
        }
        return batterySettings;
    }

    protected Boolean getBooleanPreference(String aKey) {
        // The key must name a switch entry, because the cast throws otherwise. A removed entry gives null.
        SwitchPreferenceCompat aSwitch = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(aKey);
        return aSwitch == null ? null : aSwitch.isChecked();
    }

    /**
     * Reads a decimal entry's text and accepts a comma as the decimal separator, so "1,25" becomes
     * "1.25" and parses to 1.25. Text that is not a number, such as "abc", gives null instead of
     * an exception.
     */
    protected Float getFloatPreference(String aKey) {
        EditTextPreference anEditText = (EditTextPreference) getPreferenceScreen().findPreference(aKey);

        Float aResult = null;

        try {
            String aString = anEditText.getText();
            aString = aString.replace(',', '.');
            aResult = Float.valueOf(aString);
        } catch (NumberFormatException anException) {
            // not a number: the result stays null
        }

        return aResult;
    }

    /**
     * Returns the picker value boxed, so callers can tell a removed entry (null) from a stored
     * zero.
     */
    protected Integer getIntPreference(String aKey) {
        // The key must name a number picker entry. A removed entry gives null.
        NumberPickerPreference aNumberPicker = (NumberPickerPreference) getPreferenceScreen().findPreference(aKey);
        return aNumberPicker == null ? null : aNumberPicker.getValue();
    }

    /**
     * Walks the tree depth first. Only leaf entries reach updatePreference, so groups never get a
     * summary and never set the updated flag themselves.
     */
    void updatePreferencesRecursively(Preference aPreference) {
        if (aPreference instanceof PreferenceGroup) {
            PreferenceGroup aCategory = (PreferenceGroup) aPreference;
            for (int i = 0; i < aCategory.getPreferenceCount(); i++) {
                updatePreferencesRecursively(aCategory.getPreference(i));
            }
        } else {
            updatePreference(aPreference);
        }
    }

    /**
     * @return true if a settings related value was changed in this fragment.
     */
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debugFormat("BaseDeviceSettingsFragment", "onCreate() - ");

        // This is fetched before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, which reads the booster flag from this object.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        FileLogger.debugFormat("BaseDeviceSettingsFragment", "onCreatePreferences() - ");
        // The screen must be inflated first, because every lookup below searches this hierarchy.
        setPreferencesFromResource(XmlRes.fsettings, rootKey);

        // The arguments must carry the device under this key. A missing device fails at the
        // getModel call below.
        device = getArguments().getParcelable("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
        FileLogger.debugFormat("BaseDeviceSettingsFragment",
                String.format("onCreatePreferences() - BlueDevice=%s", device));
        model = device.getModel();
        FileLogger.debugFormat("BaseDeviceSettingsFragment",
                String.format("onCreatePreferences() - DeviceModel=%s", model.name()));

        screen = getPreferenceScreen();
        Preference aFirmwareVersion = getPreferenceManager()
                .findPreference("pref_key_firmwareVersion");
        String aVersionText = device.getFirmwareBuild();
        // When the build is missing, the localized unknown-version text takes its place after the
        // slash in the firmware summary.
        if (aVersionText == null) {
            aVersionText = getString(StringRes.unknownVersion);
        }
        aFirmwareVersion.setSummary(
                String.format("%s / %s", device.getFirmwareVersion(), aVersionText));
        Preference aDeviceAddress = getPreferenceManager().findPreference("pref_key_deviceAddress");
        aDeviceAddress.setSummary(device.getAddress());
        EditTextPreference aDeviceName = (EditTextPreference) getPreferenceManager().findPreference("pref_key_deviceName");
        aDeviceName.setText(device.getName());
        aDeviceName.setSummary(device.getName());
        PreferenceHelper.setInputType(aDeviceName, InputType.TYPE_CLASS_TEXT);

        // The groups are fetched before any removal, so these fields still hold references even if
        // the user and factory groups are removed below.
        infoGroup = (PreferenceGroup) getPreferenceManager()
                .findPreference("pref_key_device_bb_info_settings");
        userGroup = (PreferenceGroup) getPreferenceManager()
                .findPreference("pref_key_device_bb_user_settings");
        factoryGroup = (PreferenceGroup) getPreferenceManager()
                .findPreference("pref_key_device_bb_factory_settings");

        // Devices without settings lose the whole user and factory groups. Otherwise the two
        // decimal entries get range checks, and devices without factory info also lose the device
        // type and temperature trim entries.
        if (device.supportsSettings()) {
            setInputRange(0.0f, 10.0f, "pref_key_device_bb_user_settings_TailCurrentPercent");
            setInputRange(1.0f, 1.5f, "pref_key_device_bb_user_settings_PeukertCoefficient");

            if (!device.supportsFactoryInfo()) {
                PreferenceHelper.removePreference(getPreferenceManager(), infoGroup,
                        "pref_key_device_bb_factory_settings_DeviceType");
                PreferenceHelper.removePreference(getPreferenceManager(), screen,
                        "pref_key_device_bb_factory_settings_TemperatureOffsetTrim");
            }
        } else {
            PreferenceHelper.removePreference(getPreferenceManager(), screen, "pref_key_device_bb_user_settings");
            PreferenceHelper.removePreference(getPreferenceManager(), screen,
                    "pref_key_device_bb_factory_settings");
        }

        // BlueSun devices never show config info or booster state. Other types prune the booster,
        // starter trim, relay and True RMS entries, one feature at a time.
        if (device.getDeviceType() == DeviceType.BlueSun) {
            PreferenceHelper.removePreference(getPreferenceManager(), infoGroup,
                    "pref_key_device_bb_factory_settings_Sensors2");
            PreferenceHelper.removePreference(getPreferenceManager(), infoGroup,
                    "pref_key_boosterConnected");
        } else {
            // Makes the config entry tappable when the application allows editing config info. It
            // is still locked again further down until applySettings runs.
            if (BaseApplication.isModifyConfigInfo()) {
                final Preference aConfigSwitch = getPreferenceManager()
                        .findPreference("pref_key_device_bb_factory_settings_Sensors2");
                aConfigSwitch.setSelectable(true);
            }

            if (!model.supportsBooster() && !device.hasBooster()) {
                PreferenceHelper.removePreference(getPreferenceManager(), infoGroup,
                        "pref_key_boosterConnected");
                PreferenceHelper.removePreference(getPreferenceManager(), userGroup,
                        "pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage");
            }

            if (!device.supportsStarterVoltageGainTrim() && !device.hasBooster()) {
                PreferenceHelper.removePreference(getPreferenceManager(), factoryGroup,
                        "pref_key_device_bb_factory_settings_StarterVoltageGainTrim");
            }

            if (!model.hasRelais()) {
                PreferenceHelper.removePreference(getPreferenceManager(), userGroup,
                        "pref_key_device_relais_settings");
            }

            if (!device.hasBooster() && !device.supportsTrueRms()) {
                PreferenceHelper.removePreference(getPreferenceManager(), userGroup,
                        "pref_key_device_bb_user_settings_True_RMS");
            }
        }

        // These lookups run after all removals, so a removed entry leaves its field null.
        deviceTypePreference = getPreferenceManager()
                .findPreference("pref_key_device_bb_factory_settings_DeviceType");
        addSolarPreference = getPreferenceManager().findPreference("pref_key_device_bb_user_settings_AddSolar");
        advertisingSwitchPreference = getPreferenceManager()
                .findPreference("pref_key_device_bb_user_settings_AdvertizingSwitch");
        analogStarterVoltagePreference = getPreferenceManager().findPreference(
                "pref_key_device_bb_user_settings_Prefer_Analog_Starter_Voltage");
        trueRmsPreference = getPreferenceManager().findPreference("pref_key_device_bb_user_settings_True_RMS");

        starterVoltageGainTrimPreference = getPreferenceManager().findPreference(
                "pref_key_device_bb_factory_settings_StarterVoltageGainTrim");

        // The booster switch shows this device's own flag, stored under "BOOSTER_CONNECTED_" plus
        // the address.
        SwitchPreferenceCompat aBoosterSwitch = getPreferenceManager().findPreference("pref_key_boosterConnected");
        if (aBoosterSwitch != null) {
            aBoosterSwitch.setChecked(sharedPreferences.getBoolean("BOOSTER_CONNECTED_" + device.getAddress(), false));
        }

        // Fills every summary. This also sets updated for user and factory entries, which is why
        // the flag is cleared at the end.
        updatePreferencesRecursively(screen);

        // The user and factory entries stay locked until applySettings has written the device's
        // values, so nothing can be edited before those values are on screen.
        setSelectable(userGroup, false);
        setSelectable(factoryGroup, false);

        // The config entry lives in the info group, so it is locked separately here. This also
        // undoes the setSelectable(true) above.
        final Preference aConfigSwitch = getPreferenceManager().findPreference("pref_key_device_bb_factory_settings_Sensors2");
        if (aConfigSwitch != null) {
            aConfigSwitch.setSelectable(false);
            aConfigSwitch.setEnabled(false);
        }

        // If the device type entry was removed, the field is null and updatePreference returns at
        // once.
        updatePreference(deviceTypePreference);

        // Clears the flag raised by the summary pass above, so only later changes count.
        updated = false;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The helper returns null when it has no custom dialog for this entry, and the default
        // dialog is shown instead.
        if (PreferenceHelper.showPreferenceDialog(preference, this) == null) {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        FileLogger.debugFormat("BaseDeviceSettingsFragment", "onPause() - ");
        super.onPause();
        // Paired with the registration in onResume, so change callbacks arrive only between these two
        // calls.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        FileLogger.debugFormat("BaseDeviceSettingsFragment", "onResume() - ");
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String key) {
        // Keys that this fragment writes but that have no entry, such as the per-address name and
        // booster keys, give null here. updatePreference ignores null, so storing those keys does
        // not loop back.
        Preference aPreference = findPreference(key);
        updatePreference(aPreference);
    }

    @Override
    public void onStart() {
        FileLogger.debugFormat("BaseDeviceSettingsFragment", "onStart() - ");
        super.onStart();
    }

    /**
     * Entries that are missing are skipped. The format string sets the digits, so "%3.2f" writes
     * 1.2 as "1.20".
     */
    protected void setFormattedText(String aKey, Float aValueFloat, String aFormatString) {
        EditTextPreference aPreference = (EditTextPreference) getPreferenceScreen().findPreference(aKey);
        if (null != aPreference) {
            aPreference.setText(String.format(aFormatString, aValueFloat));
        }
    }

    /**
     * Sets the value of the number picker preference with the given key.
     *
     * @param aKey          identifying preference in Settings
     * @param aValueInteger is the value to be set; null sets 0
     */
    protected void setIntPreferenceValue(String aKey, Integer aValueInteger) {
        NumberPickerPreference aPreference = (NumberPickerPreference) getPreferenceScreen().findPreference(aKey);
        if (null != aPreference) {
            if (aValueInteger == null) {
                aPreference.setValue(0);
            } else {
                aPreference.setValue(aValueInteger);
            }
        }
    }

    protected void setBooleanPreferenceValue(String aKey, Boolean aValueBoolean) {
        SwitchPreferenceCompat aPreference = (SwitchPreferenceCompat) getPreferenceScreen().findPreference(aKey);
        // A null value (not in the settings) leaves the switch as it is.
        if (null != aPreference && null != aValueBoolean) {
            aPreference.setChecked(aValueBoolean);
        }
    }

    /**
     * Attaches a checker that validates each change against the range, for example 0.0 to 10.0 for
     * the tail current. The key must exist, because the entry is used without a null check.
     */
    protected void setInputRange(float aMinValue, float aMaxValue, String aKey) {
        Preference aPreference = getPreferenceScreen().findPreference(aKey);

        DecimalPreferenceChecker aPreferenceChecker = new
                DecimalPreferenceChecker(getActivity(), aMinValue, aMaxValue, null, null,
                0.0f);

        aPreference.setOnPreferenceChangeListener(aPreferenceChecker);
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Refreshes one entry's summary by its key, and for the name and booster entries also stores
     * the value per device address. A null entry is ignored. Every entry whose direct parent is
     * the user or factory group marks the fragment as updated, whatever its key.
     */
    protected void updatePreference(Preference aPreference) {
        if (aPreference == null) {
            return;
        }

        // Only the direct parent is checked, so an entry inside a subgroup nested in the user
        // group does not set the flag.
        String aGroupKey = aPreference.getParent().getKey();
        // a change inside the user or factory settings marks the settings as updated
        if (aGroupKey != null &&
                (aGroupKey.equals("pref_key_device_bb_factory_settings")
                        || aGroupKey.equals("pref_key_device_bb_user_settings"))
        ) {
            updated = true;
        }

        String aPreferenceKey = aPreference.getKey();
        FileLogger.verbose("BaseDeviceSettingsFragment",
                String.format("updatePreferences() - preference=%s",
                        aPreferenceKey));

        // Each entry reaching this point must have a key, because switching on a null string
        // throws. Entries are matched by their exact key string.
        switch (aPreferenceKey) {
            case "pref_key_device_bb_factory_settings_DeviceType":
                // The lookup uses the device type and the model's enum name without its first two
                // characters. When no model matches, the summary is left empty.
                DeviceModel aDeviceModel = DeviceModel.find(device.getDeviceType(),
                        device.getModel().name().substring(2));
                if (aDeviceModel == null) {
                    aPreference.setSummary("");
                } else {
                    final BaseApplication baseApplication = (BaseApplication) getActivity()
                            .getApplication();
                    // Newlines in the description become spaces so that it fits on the single
                    // summary line.
                    aPreference.setSummary(baseApplication.describeDeviceModel(aDeviceModel).toString()
                            .replace("\n", " "));
                }
                break;
            case "pref_key_device_bb_user_settings_C20CapacityAh":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.c20CapacityAh);
                break;
            case "pref_key_device_bb_user_settings_ChargedTimeMinutes":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.chargedTimeMinutes);
                break;
            case "pref_key_device_bb_user_settings_ChargedVoltageMilliV":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.chargedVoltageMilliV);
                break;
            case "pref_key_device_bb_user_settings_ChargeEfficiencyPercent":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.chargeEfficiencyPercent);
                break;
            case "pref_key_device_bb_user_settings_DischargeLimitPercent":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.dischargeLimitPercent);
                break;
            case "pref_key_device_bb_factory_settings_TemperatureOffsetTrim":
                NumberPickerPreference aTemperatureOffsetPreference = (NumberPickerPreference) aPreference;
                int anOffset = aTemperatureOffsetPreference.getValue();
                // For example, a stored 137 gives (137 - 127) / 10 = 1.0, 127 gives 0.0 and 117
                // gives -1.0. The summary shows both the raw value and the converted one.
                float anInterpretedOffset = (anOffset - 127) / 10.0f;
                aPreference.setSummary(
                        getActivity().getString(StringRes.temperatureOffsetFormat,
                                anOffset, anInterpretedOffset));
                break;

            case "pref_key_device_bb_user_settings_CurrentThresholdMilliA":
                PreferenceHelper.setSummaryFromNumber(getActivity(), aPreference,
                        StringRes.currentThresholdMilliA);
                break;
            case "pref_key_device_bb_factory_settings_Sensors2":
                NumberPickerPreference aConfigInfoPreference = (NumberPickerPreference) aPreference;
                int aConfigInfo = aConfigInfoPreference.getValue();
                // When bit 0 is clear the shunt number is 50, and when it is set it is 150. When
                // bit 1 is clear there are two sensors, and when it is set there is one. The
                // suffix is added only when the low two bits are exactly 01. For example, 0 gives
                // two sensors at 50, 1 gives two at 150 with the suffix, and 3 gives one at 150
                // without it.
                boolean a100mvFlag = (aConfigInfo & 0b0001) == 0;
                boolean aDualSensorFlag = (aConfigInfo & 0b0010) == 0;
                boolean aNotVerifyFlag = (aConfigInfo & 0b0011) == 1;
                int aShunt = a100mvFlag ? 50 : 150;
                int aSensorCount = aDualSensorFlag ? 2 : 1;
                String aStatusText;
                if (aSensorCount == 1) {
                    aStatusText = getString(StringRes.sensorsSingle,
                            aShunt);
                } else {
                    aStatusText = getString(StringRes.sensorsMultiple,
                            aSensorCount, aShunt);
                }
                if (aNotVerifyFlag) {
                    aStatusText += " " + getString(StringRes.sensorsSuffix);
                }
                aPreference.setSummary(aStatusText);
                // This is set even during the first summary pass, and onCreatePreferences clears
                // it again after that pass.
                updated = true;
                break;
            case "pref_key_device_bb_user_settings_TailCurrentPercent":
                PreferenceHelper.setSummaryText(getActivity(), aPreference,
                        StringRes.tailCurrentPercent);
                break;
            case "pref_key_deviceName":
                // The name is stored under "DEVICE_ADDRESS_" plus the device address.
                // BackupManager is then told the data changed so that a backup can be scheduled.
                // apply writes asynchronously.
                String aNameOfDevice = ((EditTextPreference) aPreference).getText();

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("DEVICE_ADDRESS_" + device.getAddress(), aNameOfDevice);
                editor.apply();

                BackupManager backupManager = new BackupManager(getContext());
                backupManager.dataChanged();

                FileLogger.debugFormat("BaseDeviceSettingsFragment",
                        String.format("updatePreferences() - written to sharedPrefs: address=%s, " +
                                        "name=%s",
                                device.getAddress(), aNameOfDevice));

                aPreference.setSummary(aNameOfDevice);

                break;
            case "pref_key_boosterConnected":
                // Writes the switch state to the same per-address key that onCreatePreferences
                // reads to set the switch up.
                TwoStatePreference aPrefBoosterConnected = (SwitchPreferenceCompat) aPreference;
                editor = sharedPreferences.edit();
                editor.putBoolean("BOOSTER_CONNECTED_" + device.getAddress(),
                        aPrefBoosterConnected.isChecked());
                editor.apply();

                backupManager = new BackupManager(getContext());
                backupManager.dataChanged();
                break;
            default:
                // Any other key gets its raw text or number as its summary. Other entry types,
                // such as switches, are left as they are.
                if (aPreference instanceof EditTextPreference) {
                    String aString = ((EditTextPreference) aPreference).getText();
                    aPreference.setSummary(aString);
                } else if (aPreference instanceof NumberPickerPreference) {
                    NumberPickerPreference aNumberPickerPreference = (NumberPickerPreference) aPreference;
                    aPreference.setSummary(String.valueOf(aNumberPickerPreference.getValue()));
                }
                break;
        }
    }


}
