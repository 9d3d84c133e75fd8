/*
 * Turns each data line of a semicolon-separated current-values export into a DeviceStatus and
 * stores it in the cache database, keyed by the first column's value and the line's timestamp.
 * ImportTask reads the first line and compares it with getBbHeader and getBsHeader to pick a
 * handler. It then passes that handler each later line's scanner, already positioned past the
 * address, name, date and time columns. A handler parses the remaining columns only when nothing
 * is stored yet for that key, then saves the result and counts it as added. After the background
 * run, onPostExecute sends a broadcast only if at least one line was added.
 */
package app.importer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.base.StringRes;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.DeviceStatus;

import java.util.Date;
import java.util.Scanner;

/**
 * This task imports file BB Data. The task is executed via execute and starts
 * an reader and parser in the background, to ensure no UI is blocked.
 */
public class BbImportTask extends ImportTask {

	/**
	 * Instantiates a new bb import task.
	 * 
	 * @param activity
	 *            the activity
	 * @param uri
	 *            the uri
	 */
	public BbImportTask(Activity activity, Uri uri) {
		super(activity, uri);

	}

	/**
	 * Reads the value columns in the fixed order the export writes them, so adding or removing a
	 * read shifts every later field. Any exception thrown while reading, such as scanner.next()
	 * running out of tokens, reaches doInBackground, which counts the line as skipped; nothing is
	 * stored, because saving happens only after parsing returns.
	 */
	private DeviceStatus parseBbLine(Scanner scanner) {
		DeviceStatus s = new DeviceStatus();

		s.setSolarActCurrent(InputReader.readDouble(scanner));
		s.setSolarTotCharge(InputReader.readDouble(scanner));
		s.setSolarMaxCurrent(InputReader.readDouble(scanner));
		// skip one column
		scanner.next();
		s.setSolarTotEnergy(InputReader.readLong(scanner));
		s.setSolarMaxPower(InputReader.readLong(scanner));

		s.setBatteryActSoc(InputReader.readDouble(scanner));
		s.setBatteryActCharge(InputReader.readDouble(scanner));
		s.setBatteryMinCharge(InputReader.readDouble(scanner));
		s.setBatteryMaxCharge(InputReader.readDouble(scanner));
		s.setBatteryActVoltage(InputReader.readDouble(scanner));
		s.setBatteryMinVoltage(InputReader.readDouble(scanner));
		s.setBatteryMaxVoltage(InputReader.readDouble(scanner));
		s.setBatteryActCurrent(InputReader.readDouble(scanner));
		s.setBatteryMinCurrent(InputReader.readDouble(scanner));
		s.setBatteryMaxCurrent(InputReader.readDouble(scanner));
		s.setActTemperature(InputReader.readDouble(scanner));
		s.setBatteryTotExtCharge(InputReader.readDouble(scanner));
		s.setBatteryTotDisCharge(InputReader.readDouble(scanner));
		s.setBatteryTotCharge(InputReader.readDouble(scanner));

		s.setMinTemperature(InputReader.readDouble(scanner));
		s.setMaxTemperature(InputReader.readDouble(scanner));
		s.setSolarActVoltage(InputReader.readDouble(scanner));
		s.setSolarChargerStatus(InputReader.readInteger(scanner));

		s.setBoosterOutVoltage(InputReader.readDouble(scanner));
		s.setBoosterInpVoltage(InputReader.readDouble(scanner));
		s.setBoosterOutCurrent(InputReader.readDouble(scanner));
		s.setBoosterStatus(InputReader.readInteger(scanner));
		s.setBoosterTotCharge(InputReader.readDouble(scanner));
		s.setRelaisStatus(InputReader.readInteger(scanner));

		if (FileLogger.isVerboseEnabled())
			FileLogger.verbose(
					"ImportCurrentData",
					String.format("parseLineBB() - NotifyBB=%s", s));

		return s;
	}

	/**
	 * Reads the shorter BS layout. For example, with values 12.5;3.0;x;40.2;1200 after the time,
	 * battery voltage becomes 12.5, solar current 3.0, x is dropped, solar charge 40.2 and solar
	 * energy 1200. All other DeviceStatus fields keep whatever the constructor sets.
	 */
	private DeviceStatus parseBsLine(Scanner scanner) {
		DeviceStatus s = new DeviceStatus();

		s.setBatteryActVoltage(InputReader.readDouble(scanner));
		s.setSolarActCurrent(InputReader.readDouble(scanner));
		// skip one column
		scanner.next();
		s.setSolarTotCharge(InputReader.readDouble(scanner));
		s.setSolarTotEnergy(InputReader.readLong(scanner));

		if (FileLogger.isVerboseEnabled())
			FileLogger.verbose(
					"ImportCurrentData",
					String.format("parseLineBS() - NotifyBB=%s", s));

		return s;
	}

	/**
	 * doInBackground only checks that the trimmed first line contains this text, so the file may
	 * carry further header columns after it. The pieces are localized string resources, so a
	 * header written with other resource texts matches neither header, and no line is imported.
	 */
	@Override
	protected String getBbHeader(Activity activity) {
		return activity.getString(StringRes.deviceAddress)
				+ ";" + activity.getString(StringRes.deviceName)
				+ ";" + activity.getString(StringRes.date)
				+ ";" + activity.getString(StringRes.time)
				+ ";" + activity.getString(StringRes.solarCurrent) + " A;"
				+ activity.getString(StringRes.solarCharge) + " Ah";
	}

	protected String getBsHeader(Activity activity) {
		return activity.getString(StringRes.deviceAddress)
				+ ";" + activity.getString(StringRes.deviceName)
				+ ";" + activity.getString(StringRes.date)
				+ ";" + activity.getString(StringRes.time)
				+ ";" + activity.getString(StringRes.batteryVoltage) + " V;"
				+ activity.getString(StringRes.solarCurrent) + " A";
	}

	@Override
	protected void handleBbLine(String name, Date date, Scanner scanner,
			ImportCounters counters) {

		// If a status is already stored for this name and timestamp, the line is left unparsed.
		// Such a duplicate counts only toward the line total, not as added or skipped.
		if (CacheDatabase.getInstance().getEventEntry(name, date) == null) {

			DeviceStatus s = parseBbLine(scanner);
			CacheDatabase.getInstance().saveStatus(name, date, s);
			counters.incrementAdded();
		}

	}

	@Override
	protected void handleBsLine(String name, Date date, Scanner scanner,
			ImportCounters counters) {

		if (CacheDatabase.getInstance().getEventEntry(name, date) == null) {

			DeviceStatus s = parseBsLine(scanner);
			CacheDatabase.getInstance().saveStatus(name, date, s);
			counters.incrementAdded();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ImportCounters counters) {

		// Only a run that stored something sends the ACTION_CURRENT_READ_FINISHED broadcast; an
		// import made up entirely of duplicates just shows the summary.
		if (counters.getAdded() > 0) {
			Intent intent = new Intent(
					"com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED");
			activity.sendBroadcast(intent);
		}
		// super.onPostExecute sets activity to null, so it has to run after sendBroadcast above.
		super.onPostExecute(counters);
	}
}
