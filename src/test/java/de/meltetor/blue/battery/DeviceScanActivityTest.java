/*
 * Robolectric tests of DeviceScanActivity. Each test advertises devices through StandInDevice
 * and/or saves devices into CacheDatabase, starts the activity, lays out its device list and
 * checks what the rows show, what a tap returns and how the scan timer ends a scan with a toast.
 * setUp fixes the default time zone and locale so formatted numbers and dates match the expected
 * strings; it also enables the Bluetooth adapter and empties the device cache, and tearDown
 * restores the zone and locale. The helpers start, row and text are shared: the activity is
 * started first, and row measures the list on every call so its view holders exist.
 */
package de.meltetor.blue.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.StringRes;
import app.base.ViewIds;
import app.bluetooth.scan.BaseDeviceAdapter;
import app.bluetooth.scan.DeviceViewHolder;
import app.database.CacheDatabase;
import app.solar.HistoryEntry;
import de.meltetor.bblib.DeviceType;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    private static final String BB_ADDRESS = "AA:BB:CC:00:00:01";
    private static final String BS_ADDRESS = "AA:BB:CC:00:00:02";
    private static final String CACHED_ADDRESS = "AA:BB:CC:00:00:03";
    private static final String OTHER_CACHED_ADDRESS = "AA:BB:CC:00:00:04";

    private Context context;
    private TimeZone timeZone;
    private Locale locale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The defaults are saved here and restored in tearDown, because setDefault changes them
        // for the whole JVM and for later tests.
        timeZone = TimeZone.getDefault();
        locale = Locale.getDefault();
        // A fixed zone and US locale keep the asserted strings stable, such as the decimal point
        // in 12.50 and the formatted last-seen date.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Locale.setDefault(Locale.US);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled so the activity can start an LE scan; withBluetoothOffTheCachedDevicesAreListed
        // turns it off again.
        shadowOf(adapter).setEnabled(true);
        // the cache outlives a test within the JVM: start without devices cached by other tests
        CacheDatabase.getInstance().clearDevices();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        Locale.setDefault(locale);
    }

    @Test
    public void listsDevicesInRangeAndCachedAndReturnsTheTappedOne() {
        // The broadcast values appear in the order the row assertions check them: 12.5 V battery,
        // 2.0 A solar, 10.5 Ah, 120 Wh, -1.5 A battery current and 87 % SOC.
        new StandInDevice(context, BB_ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V204")
                .setBroadcast(12.5, 2.0, 10.5, 120, -1.5, 87).advertise();
        // No battery current and no SOC, so this row must hide both fields.
        new StandInDevice(context, BS_ADDRESS, ServiceIdentifier.SERVICE_BS, "BS_V110")
                .setBroadcast(13.2, 4.25, 3.5, 45, null, null).advertise();
        Calendar lastSeen = Calendar.getInstance();
        // A fixed instant with milliseconds cleared, so the saved entry time is exactly this
        // value.
        lastSeen.set(2024, Calendar.MARCH, 5, 14, 30, 0);
        lastSeen.set(Calendar.MILLISECOND, 0);
        DeviceInfo cached = new DeviceInfo(CACHED_ADDRESS);
        cached.setEntryTime(lastSeen.getTime());
        cached.setModel("BB20");
        cached.setVersion("204");
        cached.setPnp("00000000200000");
        CacheDatabase.getInstance().saveDevice(cached);

        // The expected rows are the BB device at 0, the BS device at 1 and the cached device at 2.
        DeviceScanActivity activity = start().get();
        RecyclerView list = activity.findViewById(ViewIds.deviceList);
        BaseApplication app = (BaseApplication) activity.getApplication();

        assertEquals(3, list.getAdapter().getItemCount());
        View bb = row(list, 0);
        assertEquals(app.describeDeviceType(DeviceType.LorreTec), text(bb, ViewIds.deviceName));
        assertEquals(BB_ADDRESS, text(bb, ViewIds.deviceAddress));
        assertEquals("  12.50 V ", text(bb, ViewIds.batteryVoltage));
        assertEquals("  -1.50 A ", text(bb, ViewIds.batteryCurrent));
        assertEquals("   2.00 A ", text(bb, ViewIds.solarCurrent));
        // Battery power is 12.5 V times the 2.0 A solar current, giving 25.00 W; the -1.5 A
        // battery current plays no part in it.
        assertEquals("  25.00 W ", text(bb, ViewIds.batteryPower));
        assertEquals("  10.5  Ah", text(bb, ViewIds.solarCharge));
        assertEquals(" 120    Wh", text(bb, ViewIds.solarEnergy));
        assertEquals(" 87    % ", text(bb, ViewIds.soc));
        View bs = row(list, 1);
        assertEquals(app.describeDeviceType(DeviceType.BlueSun), text(bs, ViewIds.deviceName));
        assertEquals("  13.20 V ", text(bs, ViewIds.batteryVoltage));
        assertEquals("   4.25 A ", text(bs, ViewIds.solarCurrent));
        assertEquals(View.GONE, bs.findViewById(ViewIds.batteryCurrent).getVisibility());
        assertEquals(View.GONE, bs.findViewById(ViewIds.soc).getVisibility());
        View offline = row(list, 2);
        assertEquals(CACHED_ADDRESS, text(offline, ViewIds.deviceAddress));
        // The expected text is built with the same format string and date formatter, so only the
        // date value is compared, not a fixed spelling.
        assertEquals(activity.getString(StringRes.lastSeenFormat,
                        android.text.format.DateFormat.getDateFormat(activity).format(lastSeen.getTime())),
                text(offline, ViewIds.lastSeenDate));

        // Tapping a connectable device finishes the activity with RESULT_OK and puts the chosen
        // BleDevice into the result intent under the extra read below.
        bs.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BleDevice chosen = shadowOf(activity).getResultIntent().getParcelableExtra("org.example.bblib.DEVICE");
        assertEquals(BS_ADDRESS, chosen.getAddress());
        assertEquals(DeviceType.BlueSun, chosen.getDeviceType());
    }

    @Test
    public void deviceThatCannotConnectIsNotReturned() {
        new StandInDevice(context, BB_ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V204")
                .setBroadcast(12.5, 2.0, 10.5, 120, null, null).setConnectable(false).advertise();

        DeviceScanActivity activity = start().get();
        row(activity.findViewById(ViewIds.deviceList), 0).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.device_already_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanEndsAfterTheScanTime() {
        DeviceScanActivity activity = start().get();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A single registered callback means a scan is running right after start.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // Ten seconds of main-looper time lets the scan stop itself: the callback is removed and
        // the scanFinished toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(activity.getString(StringRes.scanFinished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowBoundToAnotherDeviceKeepsNoValuesOfTheOneBefore() {
        new StandInDevice(context, BB_ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V204")
                .setBroadcast(12.5, 2.0, 10.5, 120, -1.5, 87).advertise();
        // in range, but nothing advertised yet
        new StandInDevice(context, BS_ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V204").advertise();
        Date seen = new Date(1709645400000L);
        for (String address : new String[] {CACHED_ADDRESS, OTHER_CACHED_ADDRESS}) {
            DeviceInfo cached = new DeviceInfo(address);
            cached.setEntryTime(seen);
            cached.setModel("BB20");
            cached.setVersion("204");
            cached.setPnp("00000000200000");
            CacheDatabase.getInstance().saveDevice(cached);
        }
        // Only the first cached device gets a history entry, so the other offline row has none.
        CacheDatabase.getInstance().saveHistoryEntry(CACHED_ADDRESS, "BB", seen,
                new HistoryEntry(seen, 250, 65, 12100, 13900, (short) 310, 18500));

        DeviceScanActivity activity = start().get();
        RecyclerView list = activity.findViewById(ViewIds.deviceList);
        BaseDeviceAdapter adapter = (BaseDeviceAdapter) list.getAdapter();
        View online = row(list, 0);
        // Positions 0 and 1 are the in-range devices and 2 and 3 the cached ones; only row 2 has
        // history to show.
        View offline = row(list, 2);
        assertEquals("  12.50 V ", text(online, ViewIds.batteryVoltage));
        // Checks that both rows hold values before rebinding, so the empty checks below prove the
        // values were cleared rather than never set.
        assertFalse(text(offline, ViewIds.historyEnergy).isEmpty());

        // the rows are reused for the device without broadcast and the one without history
        adapter.onBindViewHolder((DeviceViewHolder) list.getChildViewHolder(online), 1);
        adapter.onBindViewHolder((DeviceViewHolder) list.getChildViewHolder(offline), 3);

        assertEquals(BS_ADDRESS, text(online, ViewIds.deviceAddress));
        for (int id : new int[] {ViewIds.batteryVoltage, ViewIds.batteryCurrent, ViewIds.solarCurrent,
                ViewIds.batteryPower, ViewIds.solarCharge, ViewIds.solarEnergy, ViewIds.soc}) {
            assertEquals("", text(online, id));
        }
        assertEquals(OTHER_CACHED_ADDRESS, text(offline, ViewIds.deviceAddress));
        for (int id : new int[] {ViewIds.historyEnergy, ViewIds.historyPower, ViewIds.historyCurrent,
                ViewIds.historyVoltage, ViewIds.historyBatteryVoltage, ViewIds.historyDuration}) {
            assertEquals("", text(offline, id));
        }
    }

    @Test
    public void aScanStartedAfterAManualStopRunsItsFullTime() {
        DeviceScanActivity activity = start().get();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Timeline: the stop and restart happen at 5 s. The first scan's time would end at 10 s,
        // and the restarted scan's at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.stopMenuItem));
        activity.onOptionsItemSelected(new RoboMenuItem(ViewIds.scanMenuItem));
        // Exactly one toast has been shown after the stop and restart.
        assertEquals(1, ShadowToast.shownToastCount());

        // past the end of the first scan's time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // At 11 s the restarted scan still runs and no toast was added, so the first scan's timer
        // did not end it.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals(1, ShadowToast.shownToastCount());

        // At 15 s (5 + 6 + 4) the restarted scan's full ten seconds are up: its callback is
        // removed and a second toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void withBluetoothOffTheCachedDevicesAreListed() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // and the phone's "scan while Bluetooth is off" setting off too, so there is no scanner
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        DeviceInfo cached = new DeviceInfo(CACHED_ADDRESS);
        cached.setEntryTime(new Date());
        cached.setModel("BB20");
        cached.setPnp("00000000200000");
        CacheDatabase.getInstance().saveDevice(cached);

        DeviceScanActivity activity = start().get();
        RecyclerView list = activity.findViewById(ViewIds.deviceList);
        // Only the cached device is listed, since nothing can be scanned.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(CACHED_ADDRESS, text(row(list, 0), ViewIds.deviceAddress));

        // Even with no scanner, the scan time still ends with the scanFinished toast after ten
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(StringRes.scanFinished), ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<DeviceScanActivity> start() {
        ActivityController<DeviceScanActivity> controller =
                Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // Runs the work posted to the main looper during setup, so scan results and cached rows
        // are in the list before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds view holders only when measured and laid out, and
        // findViewHolderForAdapterPosition returns null for a row that was not laid out. An exact
        // 1080 by 5000 px size is tall enough for every row these tests use.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        // The view with this id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
