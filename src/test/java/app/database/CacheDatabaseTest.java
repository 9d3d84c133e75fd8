/*
 * Robolectric tests for CacheDatabase. For current readings, day entries, history entries and
 * devices, a row is saved, read back, and then pruned by age or cleared. The shared singleton is
 * used without a reset between tests.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;
import java.util.TimeZone;

import app.base.DeviceInfo;
import app.solar.DayEntry;
import app.solar.DeviceStatus;
import app.solar.HistoryEntry;

/** The cache: each table saved, loaded and deleted. */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabaseTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private CacheDatabase db;

    @Before
    public void setUp() {
        CacheDatabase.init(RuntimeEnvironment.getApplication());
        db = CacheDatabase.getInstance();
    }

    /**
     * Zeroing the milliseconds gives whole-second times, the given number of hours before now.
     */
    private static Date hoursAgo(int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return c.getTime();
    }

    @Test
    public void currentReadingsAreSavedLoadedAndPruned() {
        DeviceStatus status = new DeviceStatus();
        status.update(new byte[] {0x00, 0x03, 0x6B, 0x02});
        // Rows three hours and one hour old are saved, and the two-hour cutoff below removes only
        // the older one.
        db.saveStatus(ADDRESS, hoursAgo(3), status);
        db.saveStatus(ADDRESS, hoursAgo(1), status);
        assertEquals(2, db.getEventRecords(ADDRESS, 10).size());
        assertEquals(87.5, db.getLatestEvent(ADDRESS).reading.getBatteryActSoc(), 1e-9);
        db.deleteOldEvents(ADDRESS, hoursAgo(2));
        assertEquals(1, db.getEventRecords(ADDRESS, 10).size());
        // clearEvents takes no address and leaves none of these rows.
        db.clearEvents();
        assertEquals(0, db.getEventRecords(ADDRESS, 10).size());
    }

    @Test
    public void dayEntriesAreSavedLoadedAndPruned() {
        DayEntry day = new DayEntry(new byte[] {0x00, 0x05, 0x07, 0x08, 0x30, (byte) 0xD4, 0x01, (byte) 0xF4, 0x02,
                (byte) 0xFF, (byte) 0xF1, 0x00, 0x64});
        // The entry is thirty hours old, so the 24-hour cutoff below deletes it.
        day.setTime(hoursAgo(30));
        db.saveDay(ADDRESS, "BB20", day, true);
        SortedMap<Date, DayEntry> days = db.getDays(ADDRESS, 10);
        assertEquals(1, days.size());
        assertEquals(12.5f, days.values().iterator().next().getBatteryAvgVoltage(), 1e-6);
        db.deleteOldDays(ADDRESS, hoursAgo(24));
        assertEquals(0, db.getDays(ADDRESS, 10).size());
    }

    @Test
    public void historyDaysKeepTheirLocalDateWestOfUtc() {
        // In this zone local midnight comes some hours after UTC midnight. dateFormat is static
        // and keeps the zone it was given, so it is moved to the new default here and back in
        // finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        HistoryTableHelper.dateFormat.setTimeZone(TimeZone.getDefault());
        try {
            Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.MARCH, 10, 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
            // The entry is saved and read back under the same local midnight, and its time must
            // come back unchanged.
            db.saveHistoryEntry(ADDRESS, "BB20", day.getTime(), new HistoryEntry(day.getTime(), 100, 50, 12000, 14000,
                    (short) 60, 5000, 80000, 10000, -5000, 90000, 70000, 2500, 1500));
            HistoryEntry loaded = db.getHour(ADDRESS, day.getTime());
            assertEquals(day.getTime(), loaded.getEntryTime());
            // 14000 comes back as 14.0 V, so the stored value is read as thousandths: 14000 / 1000
            // = 14.0.
            assertEquals(14.0f, loaded.getMaxVoltageV(), 1e-6);
            // A second row, 48 hours old, is saved with model unknown; of the two saved rows,
            // getHours returns one.
            db.saveHistoryEntry(ADDRESS, "unknown", hoursAgo(48), new HistoryEntry(hoursAgo(48), 1, 1, 12000, 14000, (short) 1));
            assertEquals(1, db.getHours(ADDRESS, 10).size());
            db.clearHours();
            assertTrue(db.getHours(ADDRESS, 10).isEmpty());
        } finally {
            // setDefault(null) returns the default zone to the system one for later tests.
            TimeZone.setDefault(null);
            HistoryTableHelper.dateFormat.setTimeZone(TimeZone.getDefault());
        }
    }

    @Test
    public void devicesAreSavedAndCleared() {
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setEntryTime(hoursAgo(5));
        info.setModel("BB20");
        // The device is read back by address, and after clearDevices the same lookup returns null.
        db.saveDevice(info);
        assertEquals("BB20", db.getDevice(ADDRESS).getModel());
        db.clearDevices();
        assertNull(db.getDevice(ADDRESS));
    }
}
