/*
 * Re-exports the menu resource ids for the history, scan, settings, general settings and online
 * screens, so menu inflation code does not need to reference R.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class MenuIds {
    public static final int history = R.menu.history;
    public static final int scanMenu = R.menu.scan_menu;
    public static final int settingsMenu = R.menu.settings_menu;
    public static final int generalSettingsMenu = R.menu.general_settings_menu;
    public static final int onlineMenu = R.menu.online_menu;
}
