/*
 * Robolectric tests that run BluetoothLEService against a StandInDevice at ADDRESS and check what
 * its helper does with the notified values: the broadcasts it sends, the foreground and alert
 * notifications it posts, and the rows it writes to CacheDatabase. Each test enables the shadowed
 * Bluetooth adapter and creates the service. It then calls connect once, which registers the
 * notifications, connects and waits until the device has answered. Work posted to the main looper
 * runs only when the looper is idled, and database rows can be counted only once awaitDatabase has
 * returned.
 */
package app.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.database.CacheDatabase;
import app.database.CurrentTableHelper;
import app.solar.DeviceStatus;
import app.solar.InfoId;
import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.standin.StandInDevice;

/** Notifications of a stand-in device turned into broadcasts, cached rows and notifications. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceHelperTest {

    /**
     * Must be the address the StandInDevice is built with, because connect, the cache lookups and
     * the direct helper all use it.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:21";
    /**
     * These strings must match the actions and extra name the helper uses, or sent() finds
     * nothing.
     */
    private static final String ACTION_NOTIFY_AVAILABLE = "com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE";
    private static final String ACTION_DAYLOG_AVAILABLE = "com.example.bblib.BleServiceHelper.ACTION_DAYLOG_AVAILABLE";
    private static final String EXTRA_DATA = "com.example.bblib.BleServiceHelper.EXTRA_DATA";

    private Application context;
    private ServiceController<BluetoothLEService> controller;
    private StandInDevice device;
    private Locale locale;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        // Number formatting follows the default locale, so US fixes the decimal point in the
        // notification text checked below, and tearDown restores the saved locale.
        Locale.setDefault(Locale.US);
        // The shadowed adapter is switched on before the service is created, because the tests
        // expect initialize() to succeed.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildService(BluetoothLEService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        Locale.setDefault(locale);
    }

    private void connect(ServiceIdentifier type, CharacteristicIdentifier... notifying) throws InterruptedException {
        BluetoothLEService service = controller.get();
        assertTrue(service.initialize());
        // The device is created before connect so that it is there to answer the connection at
        // ADDRESS.
        device = new StandInDevice(context, ADDRESS, type, "XX_V204");
        for (CharacteristicIdentifier each : notifying) {
            // Registrations are made before connecting, and connect waits for as many answers as
            // there are registrations.
            service.addNotification(type, CharacteristicIdentifier.CLIENT, each, true);
        }
        service.connect(ADDRESS, true, false);
        // The first idle runs the connection work posted to the main looper. The second, after
        // awaitAnswers, runs what the answers posted.
        shadowOf(getMainLooper()).idle();
        device.awaitAnswers(notifying.length);
        shadowOf(getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent each : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(each.getAction())) {
                result.add(each);
            }
        }
        return result;
    }

    private DeviceStatus lastStatus() {
        List<Intent> intents = sent(ACTION_NOTIFY_AVAILABLE);
        // Returns the DeviceStatus of the newest notify broadcast. With no such broadcast, get(-1)
        // throws.
        return (DeviceStatus) intents.get(intents.size() - 1).getSerializableExtra(EXTRA_DATA);
    }

    /** Waits until the helper's database thread has done what it was given. */
    private void awaitDatabase() throws Exception {
        // Reaches the private helper and its executor by field name, so renaming either field
        // makes this throw NoSuchFieldException.
        Field helperField = BluetoothLEService.class.getDeclaredField("bleServiceHelper");
        helperField.setAccessible(true);
        // The empty task is waited on for at most 5 seconds, so a slower database thread fails the
        // test with a TimeoutException.
        Field executorField = BleServiceHelper.class.getDeclaredField("aDatabaseExecutor");
        executorField.setAccessible(true);
        ((ExecutorService) executorField.get(helperField.get(controller.get()))).submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private Notification notification(int id) {
        // Returns null when no notification with this id is posted, which the alert test relies
        // on.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void batteryValuesAreBroadcastShownAndEverySecondSnapshotStored() throws Exception {
        // 4 s record frequency: every second snapshot is stored
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_recordFrequency", "4").commit();
        connect(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.NOTIFY_BB);
        // The two-hour-old row saved here does not remain: both later counts are 1, and that one
        // row then holds 87.0, a value from the notifications.
        Date twoHoursAgo = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        CacheDatabase.getInstance().saveStatus(ADDRESS, twoHoursAgo, new DeviceStatus());

        // Four readings give one broadcast, and it holds the first SOC 87.5 with -1.5 and 12.8,
        // not the later 87.0.
        device.notifyInfo(InfoId.BatteryActSoc, 87.5);
        device.notifyInfo(InfoId.BatteryActCurrent, -1.5);
        device.notifyInfo(InfoId.BatteryActVoltage, 12.8);
        device.notifyInfo(InfoId.BatteryActSoc, 87.0);
        // The looper is idled and the database thread allowed to finish before anything is
        // counted.
        shadowOf(getMainLooper()).idle();
        awaitDatabase();

        assertEquals(1, sent(ACTION_NOTIFY_AVAILABLE).size());
        assertEquals(87.5, lastStatus().getBatteryActSoc(), 1e-9);
        assertEquals(-1.5, lastStatus().getBatteryActCurrent(), 1e-9);
        assertEquals(12.8, lastStatus().getBatteryActVoltage(), 1e-9);
        // Under the US locale the text keeps two decimals (87.50, -1.50), while the icon level is
        // worked from 87: 100 * (87 - 1) / 100 = 86.
        assertEquals("87.50 % SOC, -1.50 A battery current",
                notification(8765).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // level: 100 * (87 - discharge limit 1) / (101 - 1)
        assertEquals(86, notification(8765).iconLevel);
        // The service runs in the foreground under 8765, the same id as the status notification.
        assertEquals(8765, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(1, CacheDatabase.getInstance().getEventRecords(ADDRESS, 10).size());

        // This second snapshot brings the second broadcast but no new row: the one row still holds
        // 87.0, not 86.5.
        device.notifyInfo(InfoId.BatteryActCurrent, -1.4);
        device.notifyInfo(InfoId.BatteryActSoc, 86.5);
        shadowOf(getMainLooper()).idle();
        awaitDatabase();

        assertEquals(2, sent(ACTION_NOTIFY_AVAILABLE).size());
        SortedMap<Date, CurrentTableHelper.CurrentRecord> rows = CacheDatabase.getInstance().getEventRecords(ADDRESS, 10);
        assertEquals(1, rows.size());
        assertEquals(87.0, rows.get(rows.lastKey()).reading.getBatteryActSoc(), 1e-9);
    }

    @Test
    public void blueSunNotificationsArriveDecoded() throws InterruptedException {
        // Four characteristics are registered, so connect waits for four answers.
        connect(ServiceIdentifier.SERVICE_BS, CharacteristicIdentifier.ACTUAL_BS, CharacteristicIdentifier.SERIAL_BS,
                CharacteristicIdentifier.STATUS_BS, CharacteristicIdentifier.ACCUMULATED);

        // Five frames give one broadcast. Its battery voltage and solar current are those of the
        // serial frame (13.1 and 2.5), not of either actual frame, and status 8, total charge 3.5
        // and total energy 45 come from the status and accumulated frames.
        device.notifyStatus(8);
        device.notifySerial(13.1, 18.5, 2.5, 9);
        device.notifyActual(13.2, 2.4);
        device.notifyAccumulated(3.5, 45);
        device.notifyActual(13.3, 2.6);
        shadowOf(getMainLooper()).idle();

        assertEquals(1, sent(ACTION_NOTIFY_AVAILABLE).size());
        DeviceStatus status = lastStatus();
        assertEquals(13.1, status.getBatteryActVoltage(), 1e-9);
        assertEquals(2.5, status.getSolarActCurrent(), 1e-9);
        assertEquals(18.5, status.getSolarActVoltage(), 1e-9);
        assertEquals(8, status.getSolarChargerStatus().intValue());
        assertEquals(3.5, status.getSolarTotCharge(), 1e-9);
        assertEquals(45L, status.getSolarTotEnergy().longValue());
    }

    @Test
    public void newDayLogRecordIsAnnounced() throws InterruptedException {
        connect(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.NOTIFY_BB);

        // An IntraDayLog value of 17 is announced as a daylog broadcast whose byte extra is 17.
        device.notifyInfo(InfoId.IntraDayLog, 17);
        shadowOf(getMainLooper()).idle();

        assertEquals(17, sent(ACTION_DAYLOG_AVAILABLE).get(0).getByteExtra(EXTRA_DATA, (byte) 0));
    }

    @Test
    public void dayLogFramesAnnounceOnlyRecordNumbersOfTheLog() {
        // The helper is built directly on the created service, with no connection, and is fed raw
        // frames through handleCharacteristic.
        BleServiceHelper helper = new BleServiceHelper(controller.get(), ADDRESS);
        // frame id 4: record number, booster output and input voltage; the log has records 0..143
        helper.handleCharacteristic(CharacteristicIdentifier.NOTIFY_BB.getUuid(), new byte[] {4, 5, (byte) 200, 0x05, 0x14, 0x05, 0x14});
        // Record 200 lies outside 0..143 and is dropped, while 143 is the last valid record. As
        // Java bytes they are -56 and -113, which is why the extra is compared with (byte) 143.
        helper.handleCharacteristic(CharacteristicIdentifier.NOTIFY_BB.getUuid(), new byte[] {4, 5, (byte) 143, 0x05, 0x14, 0x05, 0x14});
        // The helper is closed before the assertions, and the broadcast count is read straight
        // after without idling the looper.
        helper.close();

        assertEquals(1, sent(ACTION_DAYLOG_AVAILABLE).size());
        assertEquals((byte) 143, sent(ACTION_DAYLOG_AVAILABLE).get(0).getByteExtra(EXTRA_DATA, (byte) 0));
    }

    @Test
    public void socBelowTheDischargeLimitRaisesTheAlertAsOftenAsSet() throws InterruptedException {
        // Sets a limit of 30 %, two repeats and no delay between them; these keys must match the
        // ones the helper reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("pref_key_device_bb_user_settings_DischargeLimitPercent", 30)
                .putInt("pref_bb_notification_settings_repeat_count_key", 2)
                .putInt("pref_bb_notification_settings_repeat_delay_key", 0).commit();
        connect(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.NOTIFY_BB);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Two readings of 25 %, below the 30 % limit, post alert 9876, whose text names the limit.
        device.notifyInfo(InfoId.BatteryActSoc, 25.0);
        device.notifyInfo(InfoId.BatteryActSoc, 25.0);
        Notification alert = notification(9876);
        assertNotNull(alert);
        assertEquals("Battery alert", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("30"));

        // repeated once more, then no more
        manager.cancel(9876);
        device.notifyInfo(InfoId.BatteryActSoc, 25.0);
        assertNotNull(notification(9876));
        manager.cancel(9876);
        device.notifyInfo(InfoId.BatteryActSoc, 25.0);
        assertNull(notification(9876));
    }
}
