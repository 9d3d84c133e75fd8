/*
 * Gathers integer IDs in one place: four style IDs written as literal integers, and three XML
 * resource IDs taken from the generated R class.
 */
package app.base;

public final class StyleIds {

	public static final int styleIdFirst = 2131951616;
	public static final int styleIdSecond = 2131951618;
	public static final int styleIdThird = 2131951619;
	public static final int styleIdFourth = 2131951620;
	public static final int generalSettings = de.meltetor.blue.battery.R.xml.general_settings;
	public static final int notificationSettings = de.meltetor.blue.battery.R.xml.notification_settings;
	public static final int relais_settings = de.meltetor.blue.battery.R.xml.relais_settings;
}
