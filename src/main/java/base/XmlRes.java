/*
 * Re-exports the two XML resource ids, preferences and fsettings.
 */
package base;

import de.meltetor.blue.battery.R;

public final class XmlRes {
    public static final int preferences = R.xml.preferences;
    public static final int fsettings = R.xml.fsettings;
}
