/*
 * Keeps one descriptive record per device address (model, version, firmware, pnp and an entry
 * time) in the table "device". insert writes or overwrites a record, and getDevice and getDevices
 * read records back, both using readDevice to copy columns into the object. The entry time is
 * stored as text in dateFormat's pattern and parsed back when read.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.base.DeviceInfo;
import app.logging.FileLogger;

public class DeviceTable extends BaseDatabaseAccess {

    @SuppressLint("SimpleDateFormat")
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public DeviceTable(final Context context, final SQLiteOpenHelper sqLiteOpenHelper) {
        super(context, sqLiteOpenHelper);
    }

    /**
     * Throws ParseException when the stored entry time does not match dateFormat; the fields after
     * the time are then left unset.
     */
    private void readDevice(final Cursor cursor, DeviceInfo device) throws ParseException {
        device.setEntryTime(dateFormat.parse(getStringOrNull(cursor, "aEntryTime")));
        device.setModel(getStringOrNull(cursor, "aModel"));
        device.setVersion(getStringOrNull(cursor, "aVersion"));
        device.setFirmware(getStringOrNull(cursor, "aFirmware"));
        device.setPnp(getStringOrNull(cursor, "aPnp"));
    }

    @Override
    protected String getTableName() {
        return "device";
    }

    @Override
    protected String getCreateSql() {
    // With aAddress as the only key column, each device has one row.
    return "CREATE TABLE IF NOT EXISTS " +
            "device " +
            "( " +
            "aAddress VARCHAR(20), " +
            "aEntryTime VARCHAR(19), " +
            "aModel VARCHAR(20), " +
            "aVersion VARCHAR(20), " +
            "aFirmware VARCHAR(20), " +
            "aPnp VARCHAR(20), " +
            "PRIMARY KEY (aAddress) " +
            ");";
    }

    /**
     * No statements run here, so version changes leave the device table as it is.
     */
    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public DeviceInfo getDevice(String aAddress) {
        DeviceInfo myResult = null;
        final String[] cols = { "aEntryTime", "aModel", "aVersion", "aFirmware", "aPnp" };
        final String[] values = { aAddress };
        SQLiteDatabase db = getReadableDb();
        try (Cursor cursor = db.query(getTableName(), cols, "aAddress = ?", values, null, null, null)) {
            // Only the first matching row is read, and the key allows at most one.
            if (cursor.moveToNext()) {
                // Set values from DB
                myResult = new DeviceInfo(aAddress);
                readDevice(cursor, myResult);
            }
        } catch (ParseException e) {
            // The DeviceInfo is created before parsing, so a bad entry time returns that partly
            // filled object rather than null. Null means no row exists for the address.
            FileLogger.error("DeviceTableHelper", "get() - ", e);
        }
        return myResult;
    }

    /**
     * @return die Liste aller Geräte
     */
    public List<DeviceInfo> getDevices() {
        // Collect all data from DB
        List<DeviceInfo> myResult = new ArrayList<>();
        final String[] cols = { "aAddress", "aEntryTime", "aModel", "aVersion", "aFirmware", "aPnp" };
        SQLiteDatabase db = getReadableDb();
        // No ordering is requested, so the list comes in whatever order SQLite returns.
        try (Cursor cursor = db.query(getTableName(), cols, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                try {
                    DeviceInfo myDev = new DeviceInfo(getStringOrNull(cursor, "aAddress"));
                    readDevice(cursor, myDev);

                    myResult.add(myDev);
                } catch (IllegalArgumentException | ParseException e2) {
                    // A row with an unparsable time is logged and left out, and the remaining
                    // devices are still returned.
                    FileLogger.errorFormat("DeviceTableHelper", e2.getMessage());
                }
            }
        }
        return myResult;
    }

    public void insert(final DeviceInfo aDeviceInfo) {
        final ContentValues myValues = new ContentValues(6);
        myValues.put("aAddress", aDeviceInfo.getAddress());
        myValues.put("aEntryTime", dateFormat.format(aDeviceInfo.getEntryTime()));
        myValues.put("aModel", aDeviceInfo.getModel());
        myValues.put("aVersion", aDeviceInfo.getVersion());
        myValues.put("aFirmware", aDeviceInfo.getFirmware());
        myValues.put("aPnp", aDeviceInfo.getPnp());

        SQLiteDatabase db = getWritableDb();
        db.beginTransactionNonExclusive();
        try
        {
            // CONFLICT_REPLACE removes any existing row with the same address before inserting, so
            // the latest save wins and every column is replaced.
            db.insertWithOnConflict(getTableName(), null, myValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    public void printAll() {
        for(DeviceInfo device : getDevices()) {
            FileLogger.debugFormat("DeviceTableHelper", String.format("printAll() - DeviceInfo=%s", device.toString()));
        }
    }
}
