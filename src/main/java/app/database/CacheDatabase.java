/*
 * Caches device data in a local SQLite database split over four tables: hourly history, events,
 * day entries and device descriptions. One instance, built by init and fetched by getInstance,
 * owns one helper object per table and hands itself to each, so all helpers use the same database.
 * Every public data method takes the lock on that instance and forwards to exactly one helper, so
 * calls made through this class run one at a time. Schema creation and upgrades are forwarded to
 * all helpers in the order they were registered.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SortedMap;

import app.base.DeviceInfo;
import app.solar.DayEntry;
import app.solar.DeviceStatus;
import app.solar.HistoryEntry;

public class CacheDatabase extends SQLiteOpenHelper {

    /**
     * Registration order here decides the order in which onCreate and onUpgrade visit the tables.
     */
    private ArrayList<BaseDatabaseAccess> tables      = new ArrayList<>();

    private CurrentTableHelper eventTable;
    private HistoryTableHelper hourTable;
    private DayTable dayTable;
    private DeviceTable deviceTable;

    private static CacheDatabase instance;

    private CacheDatabase(final Context context) {
        // Version 4 is the schema version. On an existing file with a lower version the base class
        // calls onUpgrade; on a fresh file it calls onCreate.
        super(context, "base.db", null, 4);

        hourTable   = new HistoryTableHelper(context, this);
        tables.add(hourTable);

        eventTable  = new CurrentTableHelper(context, this);
        tables.add(eventTable);

        dayTable    = new DayTable(context, this);
        tables.add(dayTable);

        deviceTable = new DeviceTable(context, this);
        tables.add(deviceTable);
    }

    /**
     * Must be called before getInstance, and later calls keep the first instance. Only the
     * application context is kept, so the database does not hold on to an activity or service.
     */
    public static void init(Context context) {
        if(instance==null) {
            instance = new CacheDatabase(context.getApplicationContext());
        }
    }

    /**
     * Returns null until init has run.
     */
    public static CacheDatabase getInstance() {
        return instance;
    }

    public void clearDevices() {
        // Each clear method deletes every row of one table for all devices. Holding the instance
        // lock keeps the delete from interleaving with a helper's transaction started through this
        // class.
        synchronized (instance) {
            getWritableDatabase().delete(deviceTable.getTableName(), null, null);
        }
    }

    public void clearHours() {
        synchronized (instance) {
            getWritableDatabase().delete(hourTable.getTableName(), null, null);
        }
    }

    public void clearDays() {
        synchronized (instance) {
            getWritableDatabase().delete(dayTable.getTableName(), null, null);
        }
    }

    public void clearEvents() {
        synchronized (instance) {
            getWritableDatabase().delete(eventTable.getTableName(), null, null);
        }
    }

    public void deleteOldDays(String aAddress, Date oldest) {
        synchronized (instance) {
            // If the database is locked, the cleanup is skipped without notice and the old rows
            // stay until a later call succeeds.
            try {
                dayTable.deleteOlder(aAddress, oldest);
            }catch(SQLiteDatabaseLockedException e) {
                // Ignore. The database is locked.
            }
        }
    }

    public void deleteOldEvents(String aAddress, Date oldest) {
        synchronized (instance) {
            try {
                eventTable.deleteBefore(aAddress, oldest);
            }catch(SQLiteDatabaseLockedException e) {
                // Ignore. The database is locked.
            }
        }
    }

    public void deleteOldHours(final String aAddress, int aMaxRowCount) {
        synchronized (instance) {
            try {
                hourTable.trimHistory(aAddress, aMaxRowCount);
            }catch(SQLiteDatabaseLockedException e) {
                // Ignore. The database is locked.
            }
        }
    }

    public SortedMap<Date, CurrentTableHelper.CurrentRecord> getEventRecords(final String aAddress, final int aAnzahl) {
        synchronized (instance) {
            return eventTable.loadRecords(aAddress, aAnzahl);
        }
    }

    public SortedMap<Date, DayEntry> getDays(String aAddress, int aDays) {
        synchronized (instance) {
            return dayTable.getEntries(aAddress, aDays);
        }
    }

    public List<DeviceInfo> getDevices() {
        synchronized (instance) {
            return deviceTable.getDevices();
        }
    }

    public SortedMap<Date, HistoryEntry> getHours(String aAddress, int aHours) {
        synchronized (instance) {
            return hourTable.loadLatest(aAddress, aHours);
        }
    }

    public DeviceStatus getEventEntry(String aAddress, Date aEntryTime) {
        synchronized (instance) {
            return eventTable.loadReading(aAddress, aEntryTime);
        }
    }

    public DayEntry getDay(String aAddress, Date time) {
        synchronized (instance) {
            return dayTable.getEntry(aAddress, time);
        }
    }

    public DeviceInfo getDevice(String aAddress) {
        synchronized (instance) {
            return deviceTable.getDevice(aAddress);
        }
    }

    public HistoryEntry getHour(String aAddress, Date time) {
        synchronized (instance) {
            return hourTable.findRecord(aAddress, time);
        }
    }

    public SortedMap<Date, CurrentTableHelper.CurrentRecord> getEventRecordsAfter(String aAddress, Date date) {
        synchronized (instance) {
            return eventTable.loadRecordsAfter(aAddress, date);
        }
    }

    public CurrentTableHelper.CurrentRecord getLatestEvent(String aAddress) {
        synchronized (instance) {
            return eventTable.loadLatestRecord(aAddress);
        }
    }

    public SortedMap<Date, DayEntry> getDaysAfter(String aAddress, Date date) {
        synchronized (instance) {
            return dayTable.getEntriesAfter(aAddress, date);
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs only when the database file is first created. Each helper issues its own create
        // statement.
        for(BaseDatabaseAccess table : tables) {
            table.createTable(db);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // The loop does no version checks of its own; each helper decides which changes apply for
        // the given versions.
        for(BaseDatabaseAccess table : tables) {
            table.upgrade(db, oldVersion, newVersion);
        }
    }

    public SortedMap<Date, HistoryEntry> getHoursAfter(final String aAddress, final Date aEntryTime) {
        synchronized (instance) {
            return hourTable.loadAfter(aAddress, aEntryTime);
        }
    }

    public void saveDevice(DeviceInfo aDeviceInfo) {
        synchronized (instance) {
            deviceTable.insert(aDeviceInfo);
        }
    }

    /**
     * Writes the HistoryEntry received at aReceivedAt to the hour table.
     */
    public void saveHistoryEntry(String aAddress, String aDeviceType, Date aReceivedAt, HistoryEntry aHistoryEntry) {
        synchronized (instance) {
            hourTable.saveRecord(aAddress, aDeviceType, aReceivedAt, aHistoryEntry);
        }
    }

    public void saveDay(String aAddress, String aDeviceType, DayEntry aDayEntry, boolean aHasBatteryAvgVoltageV) {
        synchronized (instance) {
            dayTable.insert(aAddress, aDeviceType, aDayEntry, aHasBatteryAvgVoltageV);
        }
    }

    /**
     * Writes the DeviceStatus object to the event table.
     */
    public void saveStatus(String aAddress, Date aEntryTime, DeviceStatus aDeviceStatus) {
        synchronized (instance) {
            eventTable.saveReading(aAddress, aEntryTime, aDeviceStatus);
        }
    }
}
