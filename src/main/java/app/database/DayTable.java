/*
 * Stores and reads per-device day readings (battery, solar and booster averages, charge state) in
 * the table "day", keyed by device address and a text timestamp. Writes round the timestamp down
 * to a ten-minute slot, and getEntry applies the same rounding, so a lookup hits the slot that
 * insert wrote. Timestamps are stored in the fixed-width, zero-padded pattern of dateFormat, which
 * makes text comparison and ORDER BY on aEntryTime follow time order; the range queries and the
 * cleanup rely on that. Inserts and deletes run in non-exclusive transactions and announce their
 * outcome through broadcast intents.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import app.logging.FileLogger;
import app.solar.DayEntry;

public class DayTable extends BaseDatabaseAccess {

    /**
     * Every method here uses this format to write and parse aEntryTime. Changing the pattern would
     * break the ordering and comparison of rows already stored.
     */
    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DayTable(final Context context, final SQLiteOpenHelper sqLiteOpenHelper) {
        super(context, sqLiteOpenHelper);
    }

    /**
     * Copies the measurement columns of the current cursor row into entry. The cursor's projection
     * must include each column read here; aEntryTime and aDeviceType are not touched.
     */
    private void readEntry(Cursor cursor, DayEntry entry) {
        entry.setBatteryAvgVoltage(getFloatOrNull(cursor, "aBatteryAvgVoltageV"));
        entry.setSolarAvgCurrent(getFloatOrNull(cursor, "aSolarAvgCurrentA"));
        entry.setChargerStatus(getIntOrNull(cursor, "aSolarChargerStatus"));
        entry.setBatteryAvgCurrent(getFloatOrNull(cursor, "aBatteryAvgCurrentA"));
        entry.setBatteryChargeAh(getFloatOrNull(cursor, "aBatteryActChargeAh"));
        entry.setBoosterAvgVoltage(getFloatOrNull(cursor, "aStarterAvgVoltageV"));
        entry.setBoosterAvgCurrent(getFloatOrNull(cursor, "aBoosterAvgCurrentA"));
    }

    @Override
    protected String getTableName() {
        return "day";
    }

    @Override
    protected String getCreateSql() {
        // The composite key allows at most one row per device and ten-minute slot.
        return "CREATE TABLE IF NOT EXISTS "
                + "day "
                + "( "
                + "aDeviceAddress VARCHAR(20), "
                + "aDeviceType VARCHAR(20), "
                + "aEntryTime VARCHAR(19), "
                + "aBatteryAvgVoltageV REAL, "
                + "aSolarAvgCurrentA REAL, "
                + "aSolarChargerStatus INTEGER, "
                + "aBatteryAvgCurrentA REAL, "
                + "aBatteryActChargeAh REAL, "
                + "aStarterAvgVoltageV REAL, "
                + "aBoosterAvgCurrentA REAL, "
                + "PRIMARY KEY (aDeviceAddress, aEntryTime) "
                + ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The table may already exist during an upgrade. Any failure of the create step is
            // only logged, and the column checks below still run.
            createTable(db);
        } catch (Exception e) {
            FileLogger.debugFormat("DayTableHelper", String.format("onUpgrade() - Table already exists. old version=%d, new version=%d", oldVersion, newVersion));
        }
        // Adds the starter voltage and booster current columns to tables created before those
        // columns existed. The checks make a repeated upgrade a no-op.
        if (!hasColumn(db, "aStarterAvgVoltageV")) {
            db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN aStarterAvgVoltageV REAL");
        }
        if (!hasColumn(db, "aBoosterAvgCurrentA")) {
            db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN aBoosterAvgCurrentA REAL");
        }
    }

    /**
     * Delete all entries that are older than the passed Date (local time, not GMT)
     * and broadcast the number of deleted entries.
     */
    public void deleteOlder(final String aAddress, final Date aDate) {
        Intent broadcastIntent = null;
        int delRows = 0;

        // Both sides are in the same zero-padded pattern, so the text "<" removes only rows
        // strictly before aDate; a row stored exactly at aDate stays.
        final String whereClause = "aDeviceAddress = ? AND aEntryTime < ?";
        final String[] whereArgs = new String[] { aAddress, dateFormat.format(aDate) };
        // Opening the database and beginning the transaction happen outside the try, so failures
        // there, such as a locked database, reach the caller.
        SQLiteDatabase db = getWritableDb();
        db.beginTransactionNonExclusive();
        try
        {
            // The returned row count decides below whether anything is logged or broadcast.
            delRows = db.delete(getTableName(), whereClause, whereArgs);
            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            // On failure the transaction is never marked successful, so endTransaction rolls it
            // back, and delRows stays 0, which suppresses the broadcast.
            FileLogger.error("DayTableHelper", "deleteOldest() - ", e);
        }
        finally
        {
            db.endTransaction();
            db.close();
            // Listeners are told only when rows were actually removed. The intent carries the row
            // count and the cutoff date.
            if(delRows > 0) {
                FileLogger.debugFormat("DayTableHelper", String.format("deleteOldest() - %d entries deleted before %s", delRows, dateFormat.format(aDate)));
                broadcastIntent = new Intent("org.example.bblib.db.DayTableHelper.ACTION_DELETE_FINISHED");
                broadcastIntent.putExtra("org.example.bblib.db.DayTableHelper.EXTRA_DELETE_DATA_COUNT", delRows);
                broadcastIntent.putExtra("org.example.bblib.db.DayTableHelper.EXTRA_DELETE_DATA_DATE", aDate);
                broadcastIntent(broadcastIntent);
            }
        }
    }

    /**
     * Retrieves the recorded values of the device at the given time, rounded down to 10 minutes.
     */
    public DayEntry getEntry(final String aAddress, final Date aDay)
    {
        DayEntry myResult = null;
        // Rounded the same way insert rounds, so any time inside a ten-minute slot finds that
        // slot's row.
        final Date truncated = roundTo10Minutes(aDay);
        final String[] cols = { "aDeviceType", "aBatteryAvgVoltageV", "aSolarAvgCurrentA", "aSolarChargerStatus", "aBatteryAvgCurrentA", "aBatteryActChargeAh", "aStarterAvgVoltageV", "aBoosterAvgCurrentA" };
        final String[] values = { aAddress, dateFormat.format(truncated) };

        SQLiteDatabase db = getReadableDb();
        try (Cursor cursor = db.query(getTableName(), cols, "aDeviceAddress = ? AND aEntryTime = ? ", values, null, null, null)) {
            if (cursor.moveToNext()) {
                // The returned entry carries the caller's unrounded time, not the stored slot
                // time.
                myResult = new DayEntry(aDay);

                // Set values from DB
                readEntry(cursor, myResult);
            }
        }

        return myResult;
    }

    /**
     * Returns up to aAnzahl recorded day entries of the device, ordered by entry time.
     */
    public SortedMap<Date, DayEntry> getEntries(final String aAddress, final int aAnzahl)
    {
        // Collect all data from DB
        final SortedMap<Date, DayEntry> myResult = new TreeMap<>();
        final String[] cols = { "aEntryTime", "aBatteryAvgVoltageV", "aSolarAvgCurrentA", "aSolarChargerStatus", "aBatteryAvgCurrentA", "aBatteryActChargeAh", "aStarterAvgVoltageV", "aBoosterAvgCurrentA" };
        final String[] values = { aAddress };

        SQLiteDatabase db = getReadableDb();
        // Rows come back oldest first, so the size limit below keeps the oldest aAnzahl entries of
        // the device, not the newest.
        try (Cursor cursor = db.query(getTableName(), cols, "aDeviceAddress = ? ", values, null, null, "aEntryTime")) {
            // An aAnzahl of zero or less yields an empty map. Rows whose time fails to parse are
            // logged and skipped, and they do not count toward the limit.
            while (cursor.moveToNext() && (myResult.size() < aAnzahl)) {
                try {
                    // Set values from DB
                    Date time = dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    DayEntry myEntry = new DayEntry(time);

                    readEntry(cursor, myEntry);

                    myResult.put(time, myEntry);
                } catch (IllegalArgumentException | ParseException e2) {
                    FileLogger.errorFormat("DayTableHelper", e2.getMessage());
                }
            }
        }

        return myResult;
    }

    /**
     * Retrieves the recorded values of aAddress after aTime.
     * @param aTime local time, not GMT
     */
    public SortedMap<Date, DayEntry> getEntriesAfter(String aAddress, Date aTime) {
        final SortedMap<Date, DayEntry> myResult = new TreeMap<>();
        final String[] cols = { "aEntryTime", "aBatteryAvgVoltageV", "aSolarAvgCurrentA", "aSolarChargerStatus", "aBatteryAvgCurrentA", "aBatteryActChargeAh", "aStarterAvgVoltageV", "aBoosterAvgCurrentA" };
        final String[] values = { aAddress, dateFormat.format(aTime) };
        SQLiteDatabase db = getReadableDb();
        // The strict ">" excludes a row stored exactly at aTime. aTime is not rounded, so passing
        // a slot's own time returns only later slots.
        try (Cursor cursor = db.query(getTableName(), cols, "aDeviceAddress = ? AND aEntryTime > ?", values, null, null, "aEntryTime")) {
            while (cursor.moveToNext()) {
                try {
                    // Set values from DB
                    final Date time = dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    final DayEntry myEntry = new DayEntry(time);

                    readEntry(cursor, myEntry);

                    myResult.put(time, myEntry);
                } catch (IllegalArgumentException | ParseException e2) {
                    FileLogger.errorFormat("DayTableHelper", e2.getMessage());
                }
            }
        }
        return myResult;
    }

    /**
     * Day entries are only written if the integer part of the battery average voltage is greater than 2.
     * @param aHasBatteryAvgVoltageV whether an insert-finished intent is broadcast after the insert
     */
    public void insert(final String aAddress, final String aDeviceType, final DayEntry aDayEntry, boolean aHasBatteryAvgVoltageV) {
        // The voltage is truncated, not rounded. For example, 2.9 V gives 2 and the entry is
        // dropped, while 3.0 V gives 3 and the entry is stored.
        if (aDayEntry.getBatteryAvgVoltage().intValue() <= 2) return;
        // The row key is the start of the ten-minute slot, so a second entry for the same device
        // in the same slot collides with the primary key.
        Date entryTime = roundTo10Minutes(aDayEntry.getTime());
        final ContentValues myValues = new ContentValues(8);
        myValues.put("aDeviceAddress", aAddress);
        myValues.put("aDeviceType", aDeviceType);
        myValues.put("aEntryTime", dateFormat.format(entryTime));
        myValues.put("aBatteryAvgVoltageV", aDayEntry.getBatteryAvgVoltage());
        myValues.put("aSolarAvgCurrentA", aDayEntry.getSolarAvgCurrent());
        myValues.put("aSolarChargerStatus", aDayEntry.getChargerStatus());
        myValues.put("aBatteryAvgCurrentA", aDayEntry.getBatteryAvgCurrent());
        myValues.put("aBatteryActChargeAh", aDayEntry.getBatteryChargeAh());
        myValues.put("aStarterAvgVoltageV", aDayEntry.getBoosterAvgVoltage());
        myValues.put("aBoosterAvgCurrentA", aDayEntry.getBoosterAvgCurrent());

        SQLiteDatabase db = getWritableDb();
        db.beginTransactionNonExclusive();
        try
        {
            // On a key collision insertOrThrow throws before setTransactionSuccessful. The finally
            // block then rolls back, and the exception reaches the caller.
            db.insertOrThrow(getTableName(), null, myValues);
            db.setTransactionSuccessful();
            FileLogger.verbose("DayTableHelper", String.format("insert() - successful. Time=%tF", aDayEntry.getTime()));
            
            // The broadcast is sent before endTransaction commits the row.
            if(aHasBatteryAvgVoltageV) {
                Intent broadcastIntent = new Intent("org.example.bblib.db.DayTableHelper.ACTION_INSERT_FINISHED");
                broadcastIntent.putExtra("org.example.bblib.db.DayTableHelper.EXTRA_INSERT_DATA", aDayEntry);
                broadcastIntent(broadcastIntent);
            }
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Logs every stored row of all devices, ordered by address and then time, followed by the
     * number of rows that parsed.
     */
    public void printAll() {
        FileLogger.debugFormat("DayTableHelper", "printAll() - ");

        int myCount = 0;
        String[] cols = new String[] { "aDeviceAddress", "aEntryTime", "aBatteryAvgVoltageV", "aSolarAvgCurrentA", "aSolarChargerStatus", "aBatteryAvgCurrentA", "aBatteryActChargeAh", "aStarterAvgVoltageV", "aBoosterAvgCurrentA" };
        SQLiteDatabase db = getReadableDb();
        try (Cursor cursor = db.query(getTableName(), cols, null, null, null, null, "aDeviceAddress, aEntryTime")) {
            while (cursor.moveToNext()) {
                try {
                    // Set values from DB
                    String address = cursor.getString(cursor.getColumnIndexOrThrow("aDeviceAddress"));
                    final Date time = dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("aEntryTime")));
                    final DayEntry myEntry = new DayEntry(time);

                    readEntry(cursor, myEntry);

                    // Dump out
                    myCount++;
                    FileLogger.debugFormat("DayTableHelper", String.format("printAll() - Adresse=%s, DayEntry=%s", address, myEntry.toString()));
                } catch (IllegalArgumentException | ParseException e2) {
                    FileLogger.errorFormat("DayTableHelper", e2.getMessage());
                }
            }
        }

        FileLogger.debugFormat("DayTableHelper", String.format("printAll() - printed %d records", myCount));
    }

    protected Date roundTo10Minutes(final Date anEntryTime) {
        // Truncates to whole seconds first, then to a multiple of 600 s. For example, 1,234,567 ms
        // gives 1,234 s; 1,234 / 600 = 2, and 2 × 600 = 1,200 s, returned as 1,200,000 ms. Slots
        // are counted from the epoch in UTC, so in a zone whose offset is not a multiple of ten
        // minutes the local slot boundaries are shifted. For times before the epoch, the division
        // truncates toward zero and moves the result later.
        long seconds = anEntryTime.getTime()/1000;
        long newSeconds = seconds/600 * 600;
        FileLogger.verbose("DayTableHelper", String.format("roundTo10Minutes() - original seconds=%d, new seconds=%d", seconds, newSeconds));
        Date result = new Date(newSeconds* 1000);
        FileLogger.verbose("DayTableHelper", String.format("roundTo10Minutes() - original entry time=%s, new entry time=%s", dateFormat.format(anEntryTime), dateFormat.format(result)));
        return result;
    }
}
