package de.meltetor.blue.battery.settings;

import de.meltetor.bblib.settings.BaseGeneralSettingsFragment;

/**
 * General settings of this app, as BaseGeneralSettingsFragment builds them.
 */
public class GeneralSettingsFragment extends BaseGeneralSettingsFragment {
}
