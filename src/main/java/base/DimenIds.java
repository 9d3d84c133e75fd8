/*
 * Re-exports the relaisCornerRadius dimension id for the base package.
 */
package base;

import de.meltetor.blue.battery.R;

public final class DimenIds {
    public static final int relaisCornerRadius = R.dimen.relaisCornerRadius;
}
