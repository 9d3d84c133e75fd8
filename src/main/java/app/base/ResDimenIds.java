/*
 * Holds a dimension resource ID, one written as a literal integer and one taken from the generated
 * R class.
 */
package app.base;

import de.meltetor.blue.battery.R;

public final class ResDimenIds {

	// Resource ID
	public static final int solarStatusCornerRadius = 2131165671;
	public static final int statusCornerRadius = R.dimen.statusCornerRadius;
}
