package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import app.logging.FileLogger;
import app.solar.HistoryEntry;

/**
 * Help access to history data for {@link app.solar.HistoryEntry} objects within the SQLite database.
 */
@SuppressLint("SimpleDateFormat")
public class HistoryTableHelper extends BaseDatabaseAccess {

	/**
	 * Days are stored as "yyyy-MM-dd" text, so the string comparisons and ORDER BY in SQL sort
	 * them chronologically. Changing this pattern breaks trimming, loadAfter and ordering for rows
	 * already stored.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

	public HistoryTableHelper(Context aContext, SQLiteOpenHelper aDataBaseHelper) {
		super(aContext, aDataBaseHelper);
	}

	@Override
	protected String getTableName() {
		return "history";
	}

	@Override
	protected String getCreateSql() {
		// The primary key allows one row per device per day, so saveRecord throws on a second
		// insert for the same device and day. The columns ending in V, A, Ah and C hold the milli
		// or hundredths values written by saveRecord.
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ( "
				+ "aDeviceAddress VARCHAR(20), "
				+ "aDeviceType VARCHAR(20), "
				+ "aEntryDate VARCHAR(10), "
				+ "aSolarChargeWh INTEGER, "
				+ "aMaxSolarW INTEGER, "
				+ "aMinVoltageV INTEGER, "
				+ "aMaxVoltageV INTEGER, "
				+ "aSolarChargeTime INTEGER, "
				+ "aSolarChargeAh INTEGER, "
				+ "aSocAh INTEGER, "
				+ "aMaxBatteryCurrentA INTEGER, "
				+ "aMinBatteryCurrentA INTEGER, "
				+ "aMaxSocAh INTEGER, "
				+ "aMinSocAh INTEGER, "
				+ "aMaxTemperatureC INTEGER, "
				+ "aMinTemperatureC INTEGER, "
				+ "aExternalChargeAh INTEGER, "
				+ "aDischargeAh INTEGER, "
				+ "aTotalChargeAh INTEGER, "
				+ "aBoosterChargeAh INTEGER, "
				+ "PRIMARY KEY (aDeviceAddress, aEntryDate) );";
	}

	@Override
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A failure here is logged and the upgrade goes on, so the column check below still
			// runs.
			createTable(db);
		} catch (Exception e) {
			// table already exists
			FileLogger.debugFormat("HistoryTableHelper", String.format("onUpgrade() - " + "Table already exists. old version=%d, new version=%d", oldVersion, newVersion));
		}

		// upgrade to booster charging
		if (!hasColumn(db, "aBoosterChargeAh"))
		{
			db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN aBoosterChargeAh INTEGER");
		}

	}

	/**
	 * Delete older history entries and only keep the last ones.
	 * @param aAddress Address of the device to trim the history of.
	 * @param numberToKeep Number of entries to keep
	 */
	public void trimHistory(String aAddress, int numberToKeep) {
		// find boundary for trimming history
		String minDate = null;
		int numRead = 0;
		try (Cursor cursor = getReadableDb().query(getTableName(), new String[] { "aEntryDate"}, "aDeviceAddress = ? ", new String[] { aAddress },
				null, null, "aEntryDate DESC")) {
			while (cursor.moveToNext() && numRead < numberToKeep) {
				try {
					minDate = cursor.getString(cursor.getColumnIndexOrThrow("aEntryDate"));
					// Only rows whose date was read count toward the rows kept.
					numRead++;
				} catch (IllegalArgumentException e) {
					FileLogger.errorFormat("HistoryTableHelper", e.getMessage());
				}
			}
		}

		// trim history
		if (numRead > 0) {
			int rowsDeleted = 0;
			SQLiteDatabase db = getWritableDb();
			db.beginTransactionNonExclusive();
			try {
				// minDate is the numberToKeep-th newest date read, so only strictly older rows go.
				// Keeping 3 of days 1 to 5 gives minDate day 3 and deletes days 1 and 2. With
				// fewer rows than numberToKeep, minDate is the oldest and nothing is deleted.
				rowsDeleted = db.delete(getTableName(), "aDeviceAddress = ? AND aEntryDate < ?", new String[] { aAddress, minDate });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
				if (rowsDeleted > 0) {
					FileLogger.debugFormat("HistoryTableHelper", rowsDeleted + " Einträge gelöscht");
				}
			}
		}
	}

	/**
	 * Data access method to fetch one record from the database.<br>
	 * If record is not found or invalid, <code>null</code> will be returned.
	 * @param aAddress Address of the device.
	 * @param aDate Date of the historical record in the table
	 * @return {@link app.solar.HistoryEntry} object or <code>null</code>
	 */
	@Nullable
	public HistoryEntry findRecord(@NonNull String aAddress, @NonNull Date aDate) {
		try (Cursor cursor = getReadableDb().query(getTableName(), new String[] { "aEntryDate", "aDeviceType", "aSolarChargeWh", "aMaxSolarW", "aMinVoltageV", "aMaxVoltageV", 
				   "aSolarChargeTime", "aSolarChargeAh", "aSocAh", "aMaxBatteryCurrentA", "aMinBatteryCurrentA", "aMaxSocAh", "aMinSocAh", "aMaxTemperatureC", 
				   "aMinTemperatureC", "aExternalChargeAh", "aDischargeAh", "aTotalChargeAh", "aBoosterChargeAh" }, 
				   "aDeviceAddress = ? AND aEntryDate = ? ", new String[] { aAddress, dateFormat.format(aDate) }, null, null, null)) {
			if (cursor.moveToNext()) {
				try {
					// Also returns null when the device type has no known prefix.
					return parseRecord(cursor.getString(cursor.getColumnIndexOrThrow("aEntryDate")), cursor);
				} catch (IllegalArgumentException | ParseException e) {
					FileLogger.errorFormat("HistoryTableHelper", e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Read recent history entries.
	 * @param aAddress Address of the device to read the history from.
	 * @param maxNumber Maximum number of entries to read from database
	 * @return Sorted map of the history entries by entry time.
	 */
	@NonNull
	public SortedMap<Date, HistoryEntry> loadLatest(@NonNull String aAddress, int maxNumber) {
		// read history records
		SortedMap<Date, HistoryEntry> tempMap = new TreeMap<>();
		try (Cursor cursor = getReadableDb().query(getTableName(), new String[] { "aEntryDate", "aDeviceType", "aSolarChargeWh", "aMaxSolarW", "aMinVoltageV", "aMaxVoltageV", 
										   "aSolarChargeTime", "aSolarChargeAh", "aSocAh", "aMaxBatteryCurrentA", "aMinBatteryCurrentA", "aMaxSocAh", "aMinSocAh", "aMaxTemperatureC", 
										   "aMinTemperatureC", "aExternalChargeAh", "aDischargeAh", "aTotalChargeAh", "aBoosterChargeAh" }, 
										   "aDeviceAddress = ? ", new String[] { aAddress }, null, null, "aEntryDate DESC")) {
			// The rows arrive newest first, so the map holds the maxNumber most recent days. The
			// TreeMap still iterates them oldest first. maxNumber of zero or less yields an empty
			// map.
			while (cursor.moveToNext() && tempMap.size() < maxNumber) {
				try {
					String entryDate = cursor.getString(cursor.getColumnIndexOrThrow("aEntryDate"));
					HistoryEntry data = parseRecord(entryDate, cursor);
					tempMap.put(data.getEntryTime(), data);
	
				} catch (IllegalArgumentException | ParseException e) {
					FileLogger.errorFormat("HistoryTableHelper", e.getMessage());
				}
			}
		}
		return tempMap;
	}

	/**
	 * Read history records after the given date.
	 * @param aAddress Address of the device to read the historical data
	 * @param aDate Date of the beginning. History entries after this date are returned.
	 * @return Sorted map of the history entries by entry time.
	 */
	@NonNull
	public SortedMap<Date, HistoryEntry> loadAfter(@NonNull String aAddress, @NonNull Date aDate) {
		// read history records
		SortedMap<Date, HistoryEntry> tempMap = new TreeMap<>();
		try (Cursor cursor = getReadableDb().query(getTableName(), new String[] { "aEntryDate", "aDeviceType", "aSolarChargeWh", "aMaxSolarW", "aMinVoltageV", "aMaxVoltageV", 
				   "aSolarChargeTime", "aSolarChargeAh", "aSocAh", "aMaxBatteryCurrentA", "aMinBatteryCurrentA", "aMaxSocAh", "aMinSocAh", "aMaxTemperatureC", 
				   "aMinTemperatureC", "aExternalChargeAh", "aDischargeAh", "aTotalChargeAh", "aBoosterChargeAh" }, 
				   "aDeviceAddress = ? AND aEntryDate > ? ", new String[] { aAddress, dateFormat.format(aDate) }, null, null, "aEntryDate")) {
			while (cursor.moveToNext()) {
				try {
					String entryDate = cursor.getString(cursor.getColumnIndexOrThrow("aEntryDate"));
					HistoryEntry data = parseRecord(entryDate, cursor);
					tempMap.put(data.getEntryTime(), data);

				} catch (IllegalArgumentException | ParseException e) {
					FileLogger.errorFormat("HistoryTableHelper", e.getMessage());
				}
			}
		}
		return tempMap;
	}

	/**
	 * Write a historical record into the database
	 * @param aAddress Address of the device
	 * @param aDeviceType Type of the device
	 * @param aDate Date of the history entry
	 * @param aEntry HistoryEntry to write into the table, not null
	 */
	public void saveRecord(String aAddress, String aDeviceType, Date aDate, @NonNull HistoryEntry aEntry) {
		if (aEntry.getMaxVoltageMilliV() == 0) {
			// records without a voltage reading are not stored
			return;
		}

		// fill content value from class
		ContentValues data = new ContentValues(20);
		data.put("aDeviceAddress", aAddress);
		data.put("aDeviceType", aDeviceType);
		// Only the day of aDate is kept; its time of day is dropped.
		data.put("aEntryDate", dateFormat.format(aDate));

		data.put("aSolarChargeWh", aEntry.getSolarChargeWh());
		data.put("aMaxSolarW", aEntry.getMaxSolarW());
		data.put("aMinVoltageV", aEntry.getMinVoltageMilliV());
		data.put("aMaxVoltageV", aEntry.getMaxVoltageMilliV());
		data.put("aSolarChargeTime", aEntry.getSolarChargeMinutes());
		data.put("aSolarChargeAh", aEntry.getSolarChargeMilliAh());

		data.put("aSocAh", aEntry.getSocMilliAh());
		data.put("aMaxBatteryCurrentA", aEntry.getMaxBatteryCurrentMilliA());
		data.put("aMinBatteryCurrentA", aEntry.getMinBatteryCurrentMilliA());
		data.put("aMaxSocAh", aEntry.getMaxSocMilliAh());
		data.put("aMinSocAh", aEntry.getMinSocMilliAh());
		data.put("aMaxTemperatureC", aEntry.getMaxTemperatureHundredths());
		data.put("aMinTemperatureC", aEntry.getMinTemperatureHundredths());

		data.put("aExternalChargeAh", aEntry.getExternalChargeMilliAh());
		data.put("aDischargeAh", aEntry.getDischargeMilliAh());
		data.put("aTotalChargeAh", aEntry.getTotalChargeMilliAh());
		data.put("aBoosterChargeAh", aEntry.getBoosterChargeMilliAh());

		// insert data into table
		SQLiteDatabase db = getWritableDb();
		db.beginTransactionNonExclusive();
		try {
			// A duplicate device and day makes this throw; the transaction then ends without being
			// marked successful, and the exception reaches the caller.
			db.insertOrThrow(getTableName(), null, data);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void printAll() {
		FileLogger.debugFormat("HistoryTableHelper", "printAll() - ");
		int count = 0;
		try (Cursor cursor = getReadableDb().query(getTableName(), new String[] { "aDeviceAddress", "aEntryDate", "aDeviceType", "aSolarChargeWh", "aMaxSolarW", "aMinVoltageV", "aMaxVoltageV", 
										   "aSolarChargeTime", "aSolarChargeAh", "aSocAh", "aMaxBatteryCurrentA", "aMinBatteryCurrentA", "aMaxSocAh", "aMinSocAh", "aMaxTemperatureC", 
										   "aMinTemperatureC", "aExternalChargeAh", "aDischargeAh", "aTotalChargeAh", "aBoosterChargeAh" }, 
										   null, null, null, null, "aDeviceAddress, aEntryDate DESC")) {
			while (cursor.moveToNext()) {
				try {
					String date = cursor.getString(cursor.getColumnIndexOrThrow("aEntryDate"));
					HistoryEntry data = parseRecord(date, cursor);
					String address = cursor.getString(cursor.getColumnIndexOrThrow("aDeviceAddress"));
					// Only rows that were parsed are counted; rows that failed are logged as
					// errors instead.
					count++;
					FileLogger.debugFormat("HistoryTableHelper", String.format("printAll() - Adresse=%s: %s", address, data.toString()));
	
				} catch (IllegalArgumentException | ParseException e) {
					FileLogger.errorFormat("HistoryTableHelper", e.getMessage());
				}
			}
		}
		FileLogger.debugFormat("HistoryTableHelper", String.format("printAll() - printed %d records", count));
	}

	@Nullable
	protected HistoryEntry parseRecord(String date, Cursor cursor) throws ParseException {
		HistoryEntry result = null;
		// Stored days carry no time zone, so each is read as local midnight, as dateFormat wrote it.
		Date entryDate = dateFormat.parse(date);
		String deviceType = cursor.getString(cursor.getColumnIndexOrThrow("aDeviceType"));

		int solarChargeWh = cursor.getInt(cursor.getColumnIndexOrThrow("aSolarChargeWh"));
		int maxSolarW = cursor.getInt(cursor.getColumnIndexOrThrow("aMaxSolarW"));
		int minVoltageV = cursor.getInt(cursor.getColumnIndexOrThrow("aMinVoltageV"));
		int maxVoltageV = cursor.getInt(cursor.getColumnIndexOrThrow("aMaxVoltageV"));
		short chargeTime = cursor.getShort(cursor.getColumnIndexOrThrow("aSolarChargeTime"));

		// fields for all devices
		final int index = cursor.getColumnIndexOrThrow("aSolarChargeAh");
		// A NULL in this column is read as 0.
		int solarChargeAh = 0;
		if (!cursor.isNull(index)) {
			solarChargeAh = cursor.getInt(index);
		}
		// Only "BS" and "BB" type prefixes produce an entry. Any other device type is a ParseException.
		if (deviceType.startsWith("BS")) {
			result = new HistoryEntry(entryDate, solarChargeWh, maxSolarW, minVoltageV, maxVoltageV, 
										   chargeTime, solarChargeAh);

			} else if (deviceType.startsWith("BB")) {
				int socAh = cursor.getInt(cursor.getColumnIndexOrThrow("aSocAh"));
				int maxBatteryCurrentA = cursor.getInt(cursor.getColumnIndexOrThrow("aMaxBatteryCurrentA"));
				int minBatteryCurrentA = cursor.getInt(cursor.getColumnIndexOrThrow("aMinBatteryCurrentA"));
				int maxSocAh = cursor.getInt(cursor.getColumnIndexOrThrow("aMaxSocAh"));
				int minSocAh = cursor.getInt(cursor.getColumnIndexOrThrow("aMinSocAh"));
				int maxTemperatureC = cursor.getInt(cursor.getColumnIndexOrThrow("aMaxTemperatureC"));
				int minTemperatureC = cursor.getInt(cursor.getColumnIndexOrThrow("aMinTemperatureC"));
				result = new HistoryEntry(entryDate, solarChargeWh, maxSolarW, minVoltageV, maxVoltageV, 
												   chargeTime, solarChargeAh, socAh, 
												   maxBatteryCurrentA, minBatteryCurrentA,
												   maxSocAh, minSocAh, 
												   maxTemperatureC, minTemperatureC);                    
				result.setExternalChargeAh(cursor.getInt(cursor.getColumnIndexOrThrow("aExternalChargeAh")));
				result.setDischargeAh(cursor.getInt(cursor.getColumnIndexOrThrow("aDischargeAh")));
				result.setTotalChargeAh(cursor.getInt(cursor.getColumnIndexOrThrow("aTotalChargeAh")));
				// Rows written before upgrade() added this column hold NULL here.
				result.setBoosterChargeAh(cursor.getInt(cursor.getColumnIndexOrThrow("aBoosterChargeAh")));
			}
		if (result == null) throw new ParseException("parseRecord() - unknown device type " + deviceType, 0);
		return result;
	}
}
