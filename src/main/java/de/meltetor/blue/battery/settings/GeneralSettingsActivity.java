/*
 * General settings screen that shows the GeneralSettingsFragment this class creates for the base
 * activity.
 */
package de.meltetor.blue.battery.settings;

import app.settings.BaseGeneralSettingsActivity;

import de.meltetor.bblib.settings.BaseGeneralSettingsFragment;

/**
 * General settings screen of this app.
 */
public class GeneralSettingsActivity extends BaseGeneralSettingsActivity {

    @Override
    protected BaseGeneralSettingsFragment createSettingsFragment() {
        return new GeneralSettingsFragment();
    }
}
