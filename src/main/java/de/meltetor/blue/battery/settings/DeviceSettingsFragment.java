package de.meltetor.blue.battery.settings;

import de.meltetor.bblib.settings.BaseDeviceSettingsFragment;

/**
 * Device settings of this app, as BaseDeviceSettingsFragment builds them.
 */
public class DeviceSettingsFragment extends BaseDeviceSettingsFragment {
}
