/*
 * Holds fixed integer resource identifiers for the settings layout, title and summary.
 */
package app.constants;

public final class ResourceIds
{
	public static final int settingsLayout = 2130968624;
	public static final int settingsTitle = 2130969082;
	public static final int settingsSummary = 2130969277;
}
