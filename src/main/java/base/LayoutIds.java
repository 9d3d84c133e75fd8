/*
 * Re-exports the battery value layout and its relais variant for the base package.
 */
package base;

import de.meltetor.blue.battery.R;

public final class LayoutIds {
    public static final int fragmentBbValue = R.layout.fragment_bb_value;
    public static final int fragmentBbValueRelais = R.layout.fragment_bb_value_relais;
}
