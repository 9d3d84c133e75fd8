/*
 * Wraps AppCompat's default night mode setter. The mode is held in memory for the process, so it
 * has to be set again on each start.
 */
package app.theme;

import androidx.appcompat.app.AppCompatDelegate;

public class AppThemeManager {

    /**
     * Applies an AppCompatDelegate night mode (MODE_NIGHT_YES, MODE_NIGHT_NO, MODE_NIGHT_FOLLOW_SYSTEM)
     * to every activity.
     */
    public static void setNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
