/*
 * Robolectric round-trip tests for the CSV share and import tasks. Each test fills a fresh cache,
 * exports one table to a file with a share task and clears that table. It then imports the file
 * with the matching import task and exports again, and both files must read the same text. Other
 * tests cover an export into a folder that does not exist yet and a file with one malformed line.
 * Results such as toasts and broadcasts are checked after the main looper idles.
 */
package app.importer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.StringRes;
import app.database.CacheDatabase;
import app.database.FreshCache;
import app.solar.DayEntry;
import app.solar.DeviceStatus;
import app.solar.HistoryEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * A fixed epoch-millisecond time, so each row's time is the same on every run.
     */
    private static final Date TIME = new Date(1705320000000L);

    private Activity activity;
    private BleDevice device;
    private CacheDatabase cache;
    private File exportDir;

    @Before
    public void setUp() throws Exception {
        // The tasks' background part runs on the calling thread; their UI part when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh cache per test, so only the rows saved here are exported.
        cache = FreshCache.open(activity);
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        device = new BleDevice(ADDRESS, "Boat", info);
        // All export files go under the external cache dir, which is made before the tests write
        // to it.
        exportDir = new File(activity.getExternalCacheDir(), "export");
        exportDir.mkdirs();
    }

    private String export(ShareTask task, File file) throws Exception {
        task.execute();
        shadowOf(getMainLooper()).idle();
        // The file is read with the default charset, the same one the malformed-line test writes
        // with.
        return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
    }

    private void importFile(ImportTask task) {
        task.execute();
        shadowOf(getMainLooper()).idle();
    }

    private void assertBroadcast(String action) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        boolean found = false;
        // The |= keeps found true once any intent matches, and the failure message is the action.
        for (Intent intent : sent)
            found |= action.equals(intent.getAction());
        assertTrue(action, found);
    }

    /**
     * Every field is set so that the round trip covers every column. All values are multiples of
     * 0.25, which are exact in binary floating point.
     */
    private DeviceStatus status(double soc) {
        DeviceStatus s = new DeviceStatus();
        s.setSolarActCurrent(2.5);
        s.setSolarTotCharge(10.25);
        s.setSolarMaxCurrent(4.75);
        s.setSolarTotEnergy(130L);
        s.setSolarMaxPower(60L);
        s.setBatteryActSoc(soc);
        s.setBatteryActCharge(80.5);
        s.setBatteryMinCharge(70.25);
        s.setBatteryMaxCharge(90.75);
        s.setBatteryActVoltage(12.75);
        s.setBatteryMinVoltage(12.25);
        s.setBatteryMaxVoltage(13.5);
        s.setBatteryActCurrent(-1.5);
        s.setBatteryMinCurrent(-3.25);
        s.setBatteryMaxCurrent(5.5);
        s.setActTemperature(21.5);
        s.setBatteryTotExtCharge(3.5);
        s.setBatteryTotDisCharge(40.25);
        s.setBatteryTotCharge(44.75);
        s.setMinTemperature(-2.5);
        s.setMaxTemperature(30.25);
        s.setSolarActVoltage(18.5);
        s.setSolarChargerStatus(2);
        s.setBoosterOutVoltage(14.25);
        s.setBoosterInpVoltage(13.25);
        s.setBoosterOutCurrent(6.5);
        s.setBoosterStatus(1);
        s.setBoosterTotCharge(8.75);
        s.setRelaisStatus(5);
        return s;
    }

    @Test
    public void currentExportImportsIntoAnEmptyCacheAsTheSameRows() throws Exception {
        cache.saveStatus(ADDRESS, TIME, status(55.5));
        // Two rows a minute apart. The second export must match the first text exactly, so every
        // column is written and read back unchanged.
        cache.saveStatus(ADDRESS, new Date(TIME.getTime() + 60000), status(56.5));
        File file = new File(exportDir, "current.csv");
        String exported = export(new CurrentDataShareTask(activity, device, file, new ProgressBar(activity)), file);
        cache.clearEvents();

        // The import must also send the current-read-finished broadcast checked below.
        importFile(new BbImportTask(activity, Uri.fromFile(file)));

        File again = new File(exportDir, "again.csv");
        assertEquals(exported, export(new CurrentDataShareTask(activity, device, again, new ProgressBar(activity)), again));
        // SOC 55.5 is looked up by the exact TIME the first row had.
        assertEquals(55.5, cache.getEventEntry(ADDRESS, TIME).getBatteryActSoc(), 0.0);
        assertBroadcast("com.example.bblib.online.BaseOnlineActivity.ACTION_CURRENT_READ_FINISHED");
    }

    @Test
    public void exportIntoAFolderNotYetMadeMakesItAndWritesTheFile() throws Exception {
        cache.saveStatus(ADDRESS, TIME, status(55.5));
        // Neither the file nor its folder exists before the export runs.
        File file = new File(new File(activity.getExternalCacheDir(), "later"), "current.csv");

        String exported = export(new CurrentDataShareTask(activity, device, file, new ProgressBar(activity)), file);

        // Rows are semicolon separated and begin with the address and the device name.
        assertTrue(exported.contains(ADDRESS + ";Boat;"));
        // The toast reports 1 shared entry for the one saved row.
        assertEquals(activity.getString(StringRes.sharedEntriesMessage, 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedLineIsCountedAsSkippedAndTheOthersAreAdded() throws Exception {
        cache.saveStatus(ADDRESS, TIME, status(55.5));
        cache.saveStatus(ADDRESS, new Date(TIME.getTime() + 60000), status(56.5));
        File file = new File(exportDir, "current.csv");
        String exported = export(new CurrentDataShareTask(activity, device, file, new ProgressBar(activity)), file);
        // Appends, after the two exported rows, a line with the right address and name but
        // unparseable date and time fields.
        Files.write(file.toPath(), (exported + ADDRESS + ";Boat;no date;no time;1\n").getBytes(Charset.defaultCharset()));
        cache.clearEvents();

        importFile(new BbImportTask(activity, Uri.fromFile(file)));

        // The summary is expected with the arguments 0, 1, 0 and 2, and both good rows end up in
        // the cache.
        assertEquals(activity.getString(StringRes.import_summary, 0, 1, 0, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, cache.getEventRecords(ADDRESS, Integer.MAX_VALUE).size());
    }

    /**
     * All values are multiples of 0.25, so they print and parse back exactly.
     */
    private DayEntry day(Date time, float voltage) {
        DayEntry entry = new DayEntry(time);
        entry.setBatteryAvgVoltage(voltage);
        entry.setBatteryAvgCurrent(-1.25f);
        entry.setBatteryChargeAh(75.5f);
        entry.setSolarAvgCurrent(3.75f);
        entry.setChargerStatus(2);
        entry.setBoosterAvgVoltage(13.5f);
        entry.setBoosterAvgCurrent(4.25f);
        return entry;
    }

    @Test
    public void dayExportImportsIntoAnEmptyCacheAsTheSameRows() throws Exception {
        // Two day rows, ten minutes (600000 ms) apart, saved with the last flag false.
        cache.saveDay(ADDRESS, "BB", day(TIME, 12.5f), false);
        cache.saveDay(ADDRESS, "BB", day(new Date(TIME.getTime() + 600000), 12.75f), false);
        File file = new File(exportDir, "day.csv");
        String exported = export(new DayDataShareTask(activity, device, file, new ProgressBar(activity)), file);
        cache.clearDays();

        importFile(new DayImportTask(activity, Uri.fromFile(file)));

        File again = new File(exportDir, "again.csv");
        assertEquals(exported, export(new DayDataShareTask(activity, device, again, new ProgressBar(activity)), again));
        assertEquals(2, cache.getDays(ADDRESS, Integer.MAX_VALUE).size());
    }

    /**
     * Only socMilliAh differs between the rows built here.
     */
    private HistoryEntry history(int socMilliAh) {
        // new Date() is the entry's own time, while the rows are saved under TIME and one day
        // later.
        HistoryEntry entry = new HistoryEntry(new Date(), 250, 65, 12100, 13900, (short) 310, 18500, socMilliAh,
                6500, -4500, 95000, 60000, 990, -150);
        entry.setExternalChargeAh(1200);
        entry.setDischargeAh(34000);
        entry.setTotalChargeAh(56000);
        entry.setBoosterChargeAh(700);
        return entry;
    }

    @Test
    public void historyExportImportsIntoAnEmptyCacheAsTheSameRows() throws Exception {
        cache.saveHistoryEntry(ADDRESS, "BB", TIME, history(80000));
        // 86400000 ms is one day, so the two rows fall on consecutive days.
        cache.saveHistoryEntry(ADDRESS, "BB", new Date(TIME.getTime() + 86400000L), history(82000));
        File file = new File(exportDir, "history.csv");
        String exported = export(new HistoryShareTask(activity, device, file, new ProgressBar(activity)), file);
        cache.clearHours();

        importFile(new HistoryImportTask(activity, Uri.fromFile(file)));

        File again = new File(exportDir, "again.csv");
        assertEquals(exported, export(new HistoryShareTask(activity, device, again, new ProgressBar(activity)), again));
        HistoryEntry imported = cache.getHour(ADDRESS, TIME);
        // 990 / 100 = 9.9 and -150 / 100 = -1.5, so the temperatures given in hundredths survive
        // the round trip.
        assertEquals(9.9f, imported.getMaxTemperatureC(), 0.0f);
        assertEquals(-1.5f, imported.getMinTemperatureC(), 0.0f);
        assertBroadcast("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED");
    }
}
