/*
 * Re-exports the drawable ids for a relais shown off and on.
 */
package base;

import de.meltetor.blue.battery.R;

public final class DrawableIds {
    public static final int relaisOff = R.drawable.relais_off;
    public static final int relaisOn = R.drawable.relais_on;
}
