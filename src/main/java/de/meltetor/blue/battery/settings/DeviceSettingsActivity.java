/*
 * Device settings screen whose content is the DeviceSettingsFragment it creates for the base
 * activity.
 */
package de.meltetor.blue.battery.settings;

import de.meltetor.bblib.settings.BaseDeviceSettingsActivity;
import de.meltetor.bblib.settings.BaseDeviceSettingsFragment;

/**
 * Settings screen of the connected device.
 */
public class DeviceSettingsActivity extends BaseDeviceSettingsActivity {

    @Override
    protected BaseDeviceSettingsFragment createSettingsFragment() {
        return new DeviceSettingsFragment();
    }
}
