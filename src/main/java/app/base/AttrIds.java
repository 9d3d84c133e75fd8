/*
 * Re-exports the app's chart text colour attribute id for code in app.base.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class AttrIds {
    public static final int chartTextColor = R.attr.chartTextColor;
}
