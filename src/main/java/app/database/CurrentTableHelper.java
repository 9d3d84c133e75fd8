/*
 * Stores and reads solar, battery, booster and relay readings per device in the SQLite table
 * "current", with one row for each device address and each timestamp to the second. saveReading
 * inserts a DeviceStatus inside a transaction and broadcasts it, and deleteBefore removes old rows
 * for a device and broadcasts how many were removed. The read methods filter by device address,
 * turn the stored timestamp text back into a Date with the shared timestampFormat, and pass the
 * positioned cursor to fillRecord, which builds a new DeviceStatus from the columns. upgrade
 * creates the table and adds any booster and relay columns it lacks; this must happen first,
 * because every read query selects those columns and would fail without them.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import app.logging.FileLogger;
import app.solar.DeviceStatus;

/**
 * Helper class to save and load current data
 */
public class CurrentTableHelper extends BaseDatabaseAccess {
    /**
     * Log tag passed to every FileLogger call in this class.
     */
    private static final String TAG = "CurrentTableHelper";

    /**
     * Used both in the SQL strings built here and as the value getTableName returns to the base
     * class; the ALTER TABLE statements in upgrade spell the name out literally, so a rename has
     * to change them too.
     */
    private static final String TABLE_NAME = "current";

    /**
     * Timestamps are saved, compared and parsed as text in this fixed-width, zero-padded pattern.
     * Its fields run from year down to second, so text order matches time order: "… 09:59:59"
     * sorts before "… 10:00:00" because '0' < '1'. That lets SQL use <, > and ORDER BY on
     * aEntryTime. Milliseconds are dropped, so two times within the same second map to the same
     * key. The pattern carries no time zone, so formatting and parsing both use the default zone.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A device reading together with its time stamp.
     */
    public static class CurrentRecord implements Serializable {
        /**
         * Time of the reading; the read methods fill it by parsing aEntryTime, and it is the key
         * of the sorted maps they return.
         */
        public Date entryTime;

        /**
         * Built fresh by fillRecord on reads; on insert it is the same DeviceStatus object the
         * caller passed to saveReading.
         */
        public DeviceStatus reading;
    }

    /**
     * Constructor
     *
     * @param context  The Context is needed for the Intent broadcast about the various actions
     * @param dbHelper instance of the {@link SQLiteOpenHelper} we are going to use
     */
    public CurrentTableHelper(Context context, SQLiteOpenHelper dbHelper) {
        // The base class keeps the context for broadcastIntent and the helper for getReadableDb
        // and getWritableDb.
        super(context, dbHelper);
    }

    /**
     * @param newVersion Upgrade to this data base version.
     */
    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If createTable throws, the exception is only logged as an existing table, and the column
        // checks below still run.
        try {
            createTable(db);
        } catch (Exception e) {
            FileLogger.debugFormat(TAG, String.format("onUpgrade() - Table already exists. old version=%d, new version=%d", oldVersion, newVersion));
        }

        // Each check adds a column only when hasColumn reports it missing, so running upgrade
        // again leaves an up-to-date table unchanged. The column names must match getCreateSql and
        // the column lists of the queries letter for letter, odd spellings included.
        if (!hasColumn(db, "aBoosterActOutVolatageV")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aBoosterActOutVolatageV REAL");
        }
        if (!hasColumn(db, "aBoosterActInpVoltageV")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aBoosterActInpVoltageV REAL");
        }
        if (!hasColumn(db, "aBoosterActOutCurrrentA")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aBoosterActOutCurrrentA REAL");
        }
        if (!hasColumn(db, "aBoosterStatus")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aBoosterStatus INTEGER");
        }
        if (!hasColumn(db, "aBoosterTotChargeAh")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aBoosterTotChargeAh REAL");
        }
        if (!hasColumn(db, "aRelaisStatus")) {
            db.execSQL("ALTER TABLE current ADD COLUMN aRelaisStatus INTEGER");
        }
    }

    /**
     * Deletes data for a device that are older than a Date.
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @param date          Delete data before this date.
     */
    public void deleteBefore(String deviceAddress, Date date) {
        // The < on aEntryTime works on text and gives the right result only because
        // timestampFormat sorts in time order; a row whose time equals the cutoff to the second is
        // kept.
        String where = "aDeviceAddress = ? AND aEntryTime < ?";
        // Milliseconds in date are dropped here, so the cutoff is rounded down to the whole
        // second.
        String[] args = {deviceAddress, timestampFormat.format(date)};

        SQLiteDatabase db = getWritableDb();
        // Starts at 0 so that if delete throws, the finally block sees 0 and sends no broadcast.
        int deleteCount = 0;
        // A non-exclusive transaction lets readers go on while the delete runs. The delete commits
        // only if setTransactionSuccessful was reached before endTransaction.
        db.beginTransactionNonExclusive();
        try {
            deleteCount = db.delete(TABLE_NAME, where, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // Unlike the other methods, this one closes the database handle it got from
            // getWritableDb.
            db.close();

            // A broadcast goes out only when at least one row was deleted; a call that matches
            // nothing stays silent.
            if (deleteCount > 0) {
                FileLogger.verbose(TAG, String.format("deleteOldest() - %d entries deleted before %s", deleteCount, timestampFormat.format(date)));

                // Receivers listen for this action string; it and the two extra keys below must
                // match on the receiving side.
                Intent intent = new Intent("com.example.bblib.db.CurrentTableHelper.ACTION_DELETE_FINISHED");
                intent.putExtra("com.example.bblib.db.CurrentTableHelper.EXTRA_DELETE_DATA_COUNT", deleteCount);
                intent.putExtra("com.example.bblib.db.CurrentTableHelper.EXTRA_DELETE_DATA_DATE", date);
                broadcastIntent(intent);
            }
        }
    }

    /**
     * Returns current records of a device, oldest first.
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @param maxCount      Only return this many data records
     * @return records
     */
    public SortedMap<Date, CurrentRecord> loadRecords(String deviceAddress, int maxCount) {
        // aEntryTime comes first because it becomes the map key; the remaining names are exactly
        // the columns fillRecord reads.
        String[] columns = {"aEntryTime",
                "aBatteryVoltageV", "aSolarCurrentA", "aSolarVoltageV", "aSolarChargeAh", "aSolarEnergyWh", "aSolarChargerStatus",
                "aBatteryCurrentA", "aBatteryChargeAh", "aBatterySocPercent",
                "aBatteryMaxCurrent", "aBatteryMinCurrent", "aBatteryMaxChargeAh", "aBatteryMinChargeAh", "aBatteryMaxVoltageV", "aBatteryMinVoltageV",
                "aSolarMaxCurrentA", "aSolarMaxPowerW",
                "aTemperatureC", "aTemperatureMaxC", "aTemperatureMinC",
                "aTotalChargeAh", "aDischargeAh", "aExternalChargeAh",
                "aBoosterActOutVolatageV", "aBoosterActInpVoltageV", "aBoosterActOutCurrrentA", "aBoosterStatus", "aBoosterTotChargeAh",
                "aRelaisStatus"};
        String where = "aDeviceAddress = ? ";
        String[] args = {deviceAddress};
        String sort = "aEntryTime";

        SortedMap<Date, CurrentRecord> result;
        SQLiteDatabase db = getReadableDb();

        // try-with-resources closes the cursor even when a row throws an exception that is not
        // caught.
        try (Cursor cursor = db.query(TABLE_NAME, columns, where, args, null, null, sort)) {
            // TreeMap keeps the records ordered by entryTime, which matches the ascending SQL
            // sort.
            result = new TreeMap<>();
            // Rows arrive oldest first, so this returns the oldest maxCount records, not the
            // newest: with five rows and maxCount 3, the first three are kept. maxCount of 0 or
            // less gives an empty map. moveToNext runs before the size check, so the cursor steps
            // one row past the last one kept.
            while (cursor.moveToNext() && result.size() < maxCount) {
                // A row whose timestamp cannot be parsed, or whose column is missing, is logged
                // and skipped and does not count toward maxCount.
                try {
                    CurrentRecord rec = new CurrentRecord();

                    // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column
                    // name, which the catch below handles.
                    rec.entryTime = timestampFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    fillRecord(cursor, rec);

                    result.put(rec.entryTime, rec);
                } catch (IllegalArgumentException | ParseException e) {
                    FileLogger.errorFormat(TAG, e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Load a single record.
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @param date          The date/time of the desired records.
     * @return record found, or null
     */
    public DeviceStatus loadReading(String deviceAddress, Date date) {
        DeviceStatus result = null;
        String[] columns = {"aBatteryVoltageV", "aSolarCurrentA", "aSolarVoltageV", "aSolarChargeAh", "aSolarEnergyWh", "aSolarChargerStatus",
                "aBatteryCurrentA", "aBatteryChargeAh", "aBatterySocPercent",
                "aBatteryMaxCurrent", "aBatteryMinCurrent", "aBatteryMaxChargeAh", "aBatteryMinChargeAh", "aBatteryMaxVoltageV", "aBatteryMinVoltageV",
                "aSolarMaxCurrentA", "aSolarMaxPowerW",
                "aTemperatureC", "aTemperatureMaxC", "aTemperatureMinC",
                "aTotalChargeAh", "aDischargeAh", "aExternalChargeAh",
                "aBoosterActOutVolatageV", "aBoosterActInpVoltageV", "aBoosterActOutCurrrentA", "aBoosterStatus" , "aBoosterTotChargeAh",
                "aRelaisStatus"};
        // Exact match on the formatted text, so date must agree with the stored value to the
        // second; milliseconds are dropped by the format.
        String where = "aDeviceAddress = ? AND aEntryTime = ?";
        String[] args = {deviceAddress, timestampFormat.format(date)};

        SQLiteDatabase db = getReadableDb();

        // Exceptions from this query and from fillRecord are not caught here and reach the caller.
        try (Cursor cursor = db.query(TABLE_NAME, columns, where, args, null, null, null)) {
            // Only the first matching row is read; the primary key allows at most one per device
            // and second.
            if (cursor.moveToNext()) {
                CurrentRecord rec = new CurrentRecord();
                // The caller's date is used rather than parsing aEntryTime, which is why this
                // query does not select that column.
                rec.entryTime = date;
                fillRecord(cursor, rec);

                // Only the reading is returned; the wrapper record exists so fillRecord can be
                // reused.
                result = rec.reading;
            }
        }

        return result;
    }

    /**
     * Fill a reading record from a cursor. Internal use.
     *
     * @param cursor The cursor to read the reading from
     * @param rec    Fill the reading to this record
     */
    @SuppressLint("Range")
    private void fillRecord(Cursor cursor, CurrentRecord rec) {
        // Each call builds a new DeviceStatus, so records never share a reading object. The cursor
        // must already be on a row, and every column named below must be in the query's column
        // list.
        rec.reading = new DeviceStatus();
        rec.reading.setBatteryActVoltage(getDoubleOrNull(cursor, "aBatteryVoltageV"));
        rec.reading.setSolarActCurrent(getDoubleOrNull(cursor, "aSolarCurrentA"));
        rec.reading.setSolarActVoltage(getDoubleOrNull(cursor, "aSolarVoltageV"));
        rec.reading.setSolarTotCharge(getDoubleOrNull(cursor, "aSolarChargeAh"));
        // Solar energy and solar max power are read as long values, and both status codes as int,
        // matching how saveReading stores them.
        rec.reading.setSolarTotEnergy(getLongOrNull(cursor, "aSolarEnergyWh"));
        rec.reading.setSolarChargerStatus(getIntOrNull(cursor, "aSolarChargerStatus"));
        rec.reading.setBatteryActCurrent(getDoubleOrNull(cursor, "aBatteryCurrentA"));
        rec.reading.setBatteryActCharge(getDoubleOrNull(cursor, "aBatteryChargeAh"));
        rec.reading.setBatteryActSoc(getDoubleOrNull(cursor, "aBatterySocPercent"));
        rec.reading.setBatteryMaxCurrent(getDoubleOrNull(cursor, "aBatteryMaxCurrent"));
        rec.reading.setBatteryMinCurrent(getDoubleOrNull(cursor, "aBatteryMinCurrent"));
        rec.reading.setBatteryMaxCharge(getDoubleOrNull(cursor, "aBatteryMaxChargeAh"));
        rec.reading.setBatteryMinCharge(getDoubleOrNull(cursor, "aBatteryMinChargeAh"));
        rec.reading.setBatteryMaxVoltage(getDoubleOrNull(cursor, "aBatteryMaxVoltageV"));
        rec.reading.setBatteryMinVoltage(getDoubleOrNull(cursor, "aBatteryMinVoltageV"));
        rec.reading.setSolarMaxCurrent(getDoubleOrNull(cursor, "aSolarMaxCurrentA"));
        rec.reading.setSolarMaxPower(getLongOrNull(cursor, "aSolarMaxPowerW"));
        rec.reading.setActTemperature(getDoubleOrNull(cursor, "aTemperatureC"));
        rec.reading.setMaxTemperature(getDoubleOrNull(cursor, "aTemperatureMaxC"));
        rec.reading.setMinTemperature(getDoubleOrNull(cursor, "aTemperatureMinC"));
        rec.reading.setBatteryTotCharge(getDoubleOrNull(cursor, "aTotalChargeAh"));
        rec.reading.setBatteryTotDisCharge(getDoubleOrNull(cursor, "aDischargeAh"));
        rec.reading.setBatteryTotExtCharge(getDoubleOrNull(cursor, "aExternalChargeAh"));

        rec.reading.setBoosterOutVoltage(getDoubleOrNull(cursor, "aBoosterActOutVolatageV"));
        rec.reading.setBoosterInpVoltage(getDoubleOrNull(cursor, "aBoosterActInpVoltageV"));
        rec.reading.setBoosterOutCurrent(getDoubleOrNull(cursor, "aBoosterActOutCurrrentA"));
        // The booster and relay values come from the columns that upgrade adds to older tables.
        rec.reading.setBoosterStatus(getIntOrNull(cursor, "aBoosterStatus"));
        rec.reading.setBoosterTotCharge(getDoubleOrNull(cursor, "aBoosterTotChargeAh"));

        // This column holds the code saveReading wrote from getRelaisStatus().getCode(), not the
        // status object itself.
        rec.reading.setRelaisStatus(getIntOrNull(cursor, "aRelaisStatus"));
    }

    /**
     * Loads currents that are newer than a given date
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @param date          Where to start. Date itself is not included.
     * @return Map of records, sorted by date.
     */
    public SortedMap<Date, CurrentRecord> loadRecordsAfter(String deviceAddress, Date date) {
        String[] columns = {"aEntryTime",
                "aBatteryVoltageV", "aSolarCurrentA", "aSolarVoltageV", "aSolarChargeAh", "aSolarEnergyWh", "aSolarChargerStatus",
                "aBatteryCurrentA", "aBatteryChargeAh", "aBatterySocPercent",
                "aBatteryMaxCurrent", "aBatteryMinCurrent", "aBatteryMaxChargeAh", "aBatteryMinChargeAh", "aBatteryMaxVoltageV", "aBatteryMinVoltageV",
                "aSolarMaxCurrentA", "aSolarMaxPowerW",
                "aTemperatureC", "aTemperatureMaxC", "aTemperatureMinC",
                "aTotalChargeAh", "aDischargeAh", "aExternalChargeAh",
                "aBoosterActOutVolatageV", "aBoosterActInpVoltageV", "aBoosterActOutCurrrentA", "aBoosterStatus", "aBoosterTotChargeAh",
                "aRelaisStatus"};
        // Strict >, so a record whose timestamp equals date to the second is left out, matching
        // the Javadoc. There is no row limit here.
        String where = "aDeviceAddress = ? AND aEntryTime > ?";
        String[] args = {deviceAddress, timestampFormat.format(date)};
        String sort = "aEntryTime";

        SortedMap<Date, CurrentRecord> result;
        SQLiteDatabase db = getReadableDb();

        try (Cursor cursor = db.query(TABLE_NAME, columns, where, args, null, null, sort)) {
            result = new TreeMap<>();
            // Unlike loadRecords, every matching row is read; rows that fail to parse are logged
            // and skipped.
            while (cursor.moveToNext()) {
                try {
                    CurrentRecord rec = new CurrentRecord();

                    rec.entryTime = timestampFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    fillRecord(cursor, rec);

                    result.put(rec.entryTime, rec);
                } catch (IllegalArgumentException | ParseException e) {
                    FileLogger.errorFormat(TAG, e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Loads the newest record of a device.
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @return Latest current or null
     */
    public CurrentRecord loadLatestRecord(String deviceAddress) {
        CurrentRecord result = null;
        String[] columns = {"aEntryTime",
                "aBatteryVoltageV", "aSolarCurrentA", "aSolarVoltageV", "aSolarChargeAh", "aSolarEnergyWh", "aSolarChargerStatus",
                "aBatteryCurrentA", "aBatteryChargeAh", "aBatterySocPercent",
                "aBatteryMaxCurrent", "aBatteryMinCurrent", "aBatteryMaxChargeAh", "aBatteryMinChargeAh", "aBatteryMaxVoltageV", "aBatteryMinVoltageV",
                "aSolarMaxCurrentA", "aSolarMaxPowerW",
                "aTemperatureC", "aTemperatureMaxC", "aTemperatureMinC",
                "aTotalChargeAh", "aDischargeAh", "aExternalChargeAh",
                "aBoosterActOutVolatageV", "aBoosterActInpVoltageV", "aBoosterActOutCurrrentA", "aBoosterStatus", "aBoosterTotChargeAh",
                "aRelaisStatus"};
        String where = "aDeviceAddress = ?";
        String[] args = {deviceAddress};
        // Descending order puts the newest row first, so one moveToNext is enough.
        String sort = "aEntryTime DESC";

        SQLiteDatabase db = getReadableDb();

        try (Cursor cursor = db.query(TABLE_NAME, columns, where, args, null, null, sort)) {
            if (cursor.moveToNext()) {
                // If the newest row's timestamp cannot be parsed, the method returns null and does
                // not fall back to an older row.
                try {
                    CurrentRecord rec = new CurrentRecord();

                    rec.entryTime = timestampFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    fillRecord(cursor, rec);

                    result = rec;
                } catch (IllegalArgumentException | ParseException e) {
                    FileLogger.errorFormat(TAG, e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Saves the latest current data for a device
     *
     * @param deviceAddress The Bluetooth device address for this data
     * @param entryTime     The data will be saved with this time stamp
     * @param cd            Data to save
     */
    public void saveReading(String deviceAddress, Date entryTime, DeviceStatus cd) {
        // 25 is only the starting capacity of the value map; more than 25 values are put below and
        // the map grows to hold them.
        ContentValues cv = new ContentValues(25);
        cv.put("aDeviceAddress", deviceAddress);
        // Formatting with timestampFormat keeps the text sortable and the same as the form used by
        // the read queries.
        cv.put("aEntryTime", timestampFormat.format(entryTime));
        cv.put("aBatteryVoltageV", cd.getBatteryActVoltage());
        cv.put("aSolarCurrentA", cd.getSolarActCurrent());
        cv.put("aSolarVoltageV", cd.getSolarActVoltage());
        cv.put("aSolarChargeAh", cd.getSolarTotCharge());
        cv.put("aSolarEnergyWh", cd.getSolarTotEnergy());
        cv.put("aSolarChargerStatus", cd.getSolarChargerStatus());
        cv.put("aBatteryCurrentA", cd.getBatteryActCurrent());
        cv.put("aBatteryChargeAh", cd.getBatteryActCharge());
        cv.put("aBatterySocPercent", cd.getBatteryActSoc());
        cv.put("aBatteryMaxCurrent", cd.getBatteryMaxCurrent());
        cv.put("aBatteryMinCurrent", cd.getBatteryMinCurrent());
        cv.put("aBatteryMaxChargeAh", cd.getBatteryMaxCharge());
        cv.put("aBatteryMinChargeAh", cd.getBatteryMinCharge());
        cv.put("aBatteryMaxVoltageV", cd.getBatteryMaxVoltage());
        cv.put("aBatteryMinVoltageV", cd.getBatteryMinVoltage());
        cv.put("aSolarMaxCurrentA", cd.getSolarMaxCurrent());
        cv.put("aSolarMaxPowerW", cd.getSolarMaxPower());
        cv.put("aTemperatureC", cd.getActTemperature());
        cv.put("aTemperatureMaxC", cd.getMaxTemperature());
        cv.put("aTemperatureMinC", cd.getMinTemperature());
        cv.put("aTotalChargeAh", cd.getBatteryTotCharge());
        cv.put("aDischargeAh", cd.getBatteryTotDisCharge());
        cv.put("aExternalChargeAh", cd.getBatteryTotExtCharge());
        cv.put("aBoosterActOutVolatageV", cd.getBoosterOutVoltage());
        cv.put("aBoosterActInpVoltageV", cd.getBoosterInpVoltage());
        cv.put("aBoosterActOutCurrrentA", cd.getBoosterOutCurrent());
        cv.put("aBoosterStatus", cd.getBoosterStatus());
        cv.put("aBoosterTotChargeAh", cd.getBoosterTotCharge());
        // The relay column stores the status code, and SQL NULL when there is no status, so
        // fillRecord reads it back with getIntOrNull.
        if (cd.getRelaisStatus() == null)
            cv.putNull("aRelaisStatus");
        else
            cv.put("aRelaisStatus", cd.getRelaisStatus().getCode());

        SQLiteDatabase db = getWritableDb();
        db.beginTransactionNonExclusive();
        try {
            // insertOrThrow throws when a row with the same device address and second already
            // exists, as the primary key requires. setTransactionSuccessful is then skipped,
            // endTransaction rolls back, and no broadcast is sent.
            db.insertOrThrow(TABLE_NAME, null, cv);
            db.setTransactionSuccessful();

            // On success, broadcast an intent with this new data
            CurrentRecord rec = new CurrentRecord();
            rec.entryTime = entryTime;
            // The record holds the caller's own DeviceStatus, not a copy read back from the
            // database.
            rec.reading = cd;

            Intent intent = new Intent("com.example.bblib.db.CurrentTableHelper.ACTION_INSERT_FINISHED");
            // CurrentRecord goes into the intent as a Serializable extra under this key.
            intent.putExtra("com.example.bblib.db.CurrentTableHelper.EXTRA_INSERT_DATA", rec);
            broadcastIntent(intent);
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Just print all current records to the log.
     */
    public void printAll() {
        FileLogger.debugFormat(TAG, "printAll() - ");
        String[] columns = {"aDeviceAddress", "aEntryTime",
                "aBatteryVoltageV", "aSolarCurrentA", "aSolarVoltageV", "aSolarChargeAh", "aSolarEnergyWh", "aSolarChargerStatus",
                "aBatteryCurrentA", "aBatteryChargeAh", "aBatterySocPercent",
                "aBatteryMaxCurrent", "aBatteryMinCurrent", "aBatteryMaxChargeAh", "aBatteryMinChargeAh", "aBatteryMaxVoltageV", "aBatteryMinVoltageV",
                "aSolarMaxCurrentA", "aSolarMaxPowerW",
                "aTemperatureC", "aTemperatureMaxC", "aTemperatureMinC",
                "aTotalChargeAh", "aDischargeAh", "aExternalChargeAh",
                "aBoosterActOutVolatageV", "aBoosterActInpVoltageV", "aBoosterActOutCurrrentA", "aBoosterStatus", "aBoosterTotChargeAh",
                "aRelaisStatus"};
        // Rows are grouped by device and, within each device, ordered by time.
        String sort = "aDeviceAddress, aEntryTime";

        SQLiteDatabase db = getReadableDb();
        int count = 0;
        // With no where clause, rows for every device are logged.
        try (Cursor cursor = db.query(TABLE_NAME, columns, null, null, null, null, sort)) {
            while (cursor.moveToNext()) {
                try {
                    CurrentRecord rec = new CurrentRecord();
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("aDeviceAddress"));
                    Date date = rec.entryTime = timestampFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    // The reading is filled but not logged; this still runs every column read, so
                    // a bad row ends up in the catch below.
                    fillRecord(cursor, rec);

                    // Counts only rows that parsed, so the final total leaves out rows that were
                    // skipped.
                    ++count;
                    FileLogger.debugFormat(TAG, String.format("printAll() - Adresse=%s, Zeit=%s", address, timestampFormat.format(date)));
                } catch (IllegalArgumentException | ParseException e) {
                    FileLogger.errorFormat(TAG, e.getMessage());
                }
            }
        }
        FileLogger.debugFormat(TAG, String.format("printAll() - printed %d records", count));
    }

    @Override
    protected String getTableName() {
        // Used by the base class for the table this helper manages.
        return TABLE_NAME;
    }

    @Override
    protected String getCreateSql() {
        // IF NOT EXISTS makes the statement harmless on an existing table. The composite primary
        // key allows one row per device per second, which saveReading depends on when it rejects
        // duplicates and loadReading depends on when it reads a single row. aEntryTime is text in
        // timestampFormat, and every range query and sort here depends on that.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " +
                        "aDeviceAddress VARCHAR(20), " +
                        "aEntryTime VARCHAR(20), " +
                        "aBatteryVoltageV REAL, " +
                        "aSolarCurrentA REAL, " +
                        "aSolarVoltageV REAL, " +
                        "aSolarChargeAh REAL, " +
                        "aSolarEnergyWh INTEGERS, " +
                        "aSolarChargerStatus INTEGER, " +
                        "aBatteryCurrentA REAL, " +
                        "aBatteryChargeAh REAL, " +
                        "aBatterySocPercent REAL, " +
                        "aBatteryMaxCurrent REAL, " +
                        "aBatteryMinCurrent REAL, " +
                        "aBatteryMaxChargeAh REAL, " +
                        "aBatteryMinChargeAh REAL, " +
                        "aBatteryMaxVoltageV REAL, " +
                        "aBatteryMinVoltageV REAL, " +
                        "aSolarMaxCurrentA REAL, " +
                        "aSolarMaxPowerW INTEGER, " +
                        "aTemperatureC REAL, " +
                        "aTemperatureMaxC REAL, " +
                        "aTemperatureMinC REAL, " +
                        "aTotalChargeAh REAL, " +
                        "aDischargeAh REAL, " +
                        "aExternalChargeAh REAL, " +
                        "aBoosterActOutVolatageV REAL, " +
                        "aBoosterActInpVoltageV REAL, " +
                        "aBoosterActOutCurrrentA REAL, " +
                        "aBoosterStatus INTEGER, " +
                        "aBoosterTotChargeAh REAL, " +
                        "aRelaisStatus INTEGER, " +
                        "PRIMARY KEY (aDeviceAddress, aEntryTime) " +
                        ");";
    }
}
