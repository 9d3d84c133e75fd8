/*
 * Imports per-day summary lines from a semicolon-separated export into the cache database as
 * DayEntry records, tagged "BB" or "BS" according to the header ImportTask matched on the first
 * line. Each handler receives the scanner already positioned past the address, name, date and time
 * columns. It builds a DayEntry for that date from the remaining values and saves it through
 * saveDay. The BB path first asks getDay whether the name and date are already stored and leaves
 * such lines alone, while the BS path stores every line it can parse.
 */
package app.importer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.base.StringRes;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.DayEntry;

import java.util.Date;
import java.util.Scanner;

/**
 * This task imports file Data. The task is executed via execute and starts an
 * reader and parser in the background, to ensure no UI is blocked.
 */
public class DayImportTask extends ImportTask {

	/**
	 * Instantiates a new day import task.
	 * 
	 * @param activity
	 *            the activity
	 * @param uri
	 *            the uri
	 */
	public DayImportTask(Activity activity, Uri uri) {
		super(activity, uri);
	}

	/**
	 * Reads seven values in export order: the charger status as an integer and the rest as floats.
	 * The entry's date comes from the line's date and time columns, not from these values.
	 */
	private DayEntry parseBbDayLine(Scanner scanner, Date date) {
		DayEntry s = new DayEntry(date);

		s.setBatteryAvgVoltage(InputReader.readFloat(scanner));
		s.setBatteryAvgCurrent(InputReader.readFloat(scanner));
		s.setBatteryChargeAh(InputReader.readFloat(scanner));
		s.setSolarAvgCurrent(InputReader.readFloat(scanner));
		s.setChargerStatus(InputReader.readInteger(scanner));
		s.setBoosterAvgVoltage(InputReader.readFloat(scanner));
		s.setBoosterAvgCurrent(InputReader.readFloat(scanner));

		if (FileLogger.isVerboseEnabled())
			FileLogger.verbose("ImportDayData",
					String.format("parseLineBS() - DayEntry=%s", s));

		return s;
	}

	/**
	 * BS day lines carry only battery voltage, solar current and charger status, in that order,
	 * matching the last three columns of getBsHeader.
	 */
	private DayEntry parseBsDayLine(Scanner scanner, Date date) {
		DayEntry s = new DayEntry(date);

		s.setBatteryAvgVoltage(InputReader.readFloat(scanner));
		s.setSolarAvgCurrent(InputReader.readFloat(scanner));
		s.setChargerStatus(InputReader.readInteger(scanner));

		if (FileLogger.isVerboseEnabled())
			FileLogger.verbose("ImportDayData",
					String.format("parseLineBS() - DayEntry=%s", s));

		return s;
	}

	/**
	 * Matched by contains against the trimmed first line, so this whole text must appear there.
	 * The BB and BS headers share their first five pieces and differ from the battery current
	 * column on.
	 */
	@Override
	protected String getBbHeader(Activity activity) {
		return activity.getString(StringRes.deviceAddress) + ";"
				+ activity.getString(StringRes.deviceName) + ";"
				+ activity.getString(StringRes.date) + ";"
				+ activity.getString(StringRes.time) + ";"
				+ activity.getString(StringRes.batteryVoltage) + " V;"
				+ activity.getString(StringRes.batteryCurrent) + " A;"
				+ activity.getString(StringRes.batteryCharge) + " Ah";
	}

	protected String getBsHeader(Activity activity) {
		return activity.getString(StringRes.deviceAddress) + ";"
				+ activity.getString(StringRes.deviceName) + ";"
				+ activity.getString(StringRes.date) + ";"
				+ activity.getString(StringRes.time) + ";"
				+ activity.getString(StringRes.batteryVoltage) + " V;"
				+ activity.getString(StringRes.solarCurrent) + " A;"
				+ activity.getString(StringRes.chargerStatus);
	}

	@Override
	protected void handleBbLine(String name, Date date, Scanner scanner,
			ImportCounters counters) {
		// If a day is already stored for this name and date, the line is not parsed and counts
		// only toward the line total.
		if (CacheDatabase.getInstance().getDay(name, date) == null) {

			DayEntry s = parseBbDayLine(scanner, date);
			CacheDatabase.getInstance().saveDay(name, "BB", s, false);
			counters.incrementAdded();
		}

	}

	@Override
	protected void handleBsLine(String name, Date date, Scanner scanner, ImportCounters counters) {
		// No lookup is made here, so every line that parses is passed to saveDay and counted as
		// added, including a name and date seen before.
		DayEntry s = parseBsDayLine(scanner, date);
		s.setTime(date);
		CacheDatabase.getInstance().saveDay(name, "BS", s, false);
		counters.incrementAdded();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ImportCounters counters) {

		// The day-read broadcast goes out only when a line was added, and it must come before
		// super.onPostExecute, which clears activity.
		if (counters.getAdded() > 0) {
			Intent intent = new Intent(
					"com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_FINISHED");
			activity.sendBroadcast(intent);
		}
		super.onPostExecute(counters);
	}
}
