/*
 * Re-exports the scan and settings-activity layout ids; settingsActivity holds the same id as
 * ChartSettings.settingsLayout.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class LayoutIds {
    public static final int scanLayout = R.layout.scan_layout;
    public static final int settingsActivity = R.layout.settings_activity;
}
