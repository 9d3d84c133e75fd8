/*
 * Keeps the Material attribute ids for dialog style, dialog theme and surface colour in one place
 * for building dialogs.
 */
package layout;

import com.google.android.material.R;

/**
 * Theme attributes read by MaterialDialogBuilder.
 */
public final class SettingKeys {
    public static final int dialogStyleAttr = R.attr.alertDialogStyle;
    public static final int dialogThemeAttr = R.attr.materialAlertDialogTheme;
    public static final int dialogColorAttr = R.attr.colorSurface;
}
