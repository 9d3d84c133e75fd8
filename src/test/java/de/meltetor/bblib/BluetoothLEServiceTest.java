/*
 * Drives BluetoothLEService against a StandInDevice under Robolectric. setUp connects once and
 * waits for the device's first answer; each test then acts on the connected service and inspects
 * the device's recorded writes and the broadcasts the service sent. Device answers arrive while
 * the test blocks in awaitAnswers, and the resulting callbacks reach the service only when the
 * main looper is idled, so tests alternate the two. Reconnect delays are checked by advancing the
 * paused looper clock with idleFor rather than by sleeping.
 */
package de.meltetor.bblib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bluetooth.SetNotificationOperation;
import app.solar.InfoId;
import de.meltetor.bblib.standin.StandInDevice;

/** The service with a stand-in device: connection, discovery, notifications, the queue, reconnects. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLEServiceTest {

    private static final String ADDRESS = "AA:BB:CC:00:00:11";

    private Application context;
    private ServiceController<BluetoothLEService> controller;
    private BluetoothLEService service;
    private StandInDevice device;

    /**
     * The adapter is switched on through its shadow before initialize. The NOTIFY_BB notification
     * is registered before connect so that connecting enables it. The first idle runs the connect,
     * awaitAnswers(1) blocks until the device has answered once, and the second idle delivers what
     * that answer produced.
     */
    @Before
    public void setUp() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildService(BluetoothLEService.class).create();
        service = controller.get();
        assertTrue(service.initialize());
        // readsTheSignalStrength expects this RSSI of -71 back.
        device = new StandInDevice(context, ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V204").setRssi(-71);
        service.addNotification(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.CLIENT,
                CharacteristicIdentifier.NOTIFY_BB, true);
        assertTrue(service.connect(ADDRESS, true, false));
        shadowOf(getMainLooper()).idle();
        device.awaitAnswers(1);
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Returns every broadcast the application has sent since the test began, setUp's included, in
     * sending order.
     */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent each : shadowOf(context).getBroadcastIntents()) {
            result.add(each.getAction());
        }
        return result;
    }

    /**
     * Counts exact matches only; a broadcast with a null action never counts.
     */
    private int count(String action) {
        int result = 0;
        for (String each : broadcasts()) {
            result += action.equals(each) ? 1 : 0;
        }
        return result;
    }

    @Test
    public void connectsDiscoversServicesAndEnablesTheNotifications() {
        List<String> actions = broadcasts();
        assertTrue(actions.indexOf(BluetoothLEService.ACTION_GATT_CONNECTED)
                < actions.indexOf(BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED));
        assertEquals(BluetoothLEService.ConnectionState.STATE_CONNECTED, service.getConnectionState());
        assertEquals(ADDRESS, service.getDeviceAddress());
        // Exactly one descriptor write shows that the notification registered in setUp was enabled
        // once while connecting.
        assertEquals(1, device.getDescriptorWrites(CharacteristicIdentifier.NOTIFY_BB).size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                device.getDescriptorWrites(CharacteristicIdentifier.NOTIFY_BB).get(0));
        assertTrue(device.isNotifying(CharacteristicIdentifier.NOTIFY_BB));
        // notifyInfo returns whether the device sent the value. After the idle, the newest
        // broadcast must be the data broadcast tagged with NOTIFY_BB's UUID.
        assertTrue(device.notifyInfo(InfoId.BatteryActSoc, 87.5));
        shadowOf(getMainLooper()).idle();
        Intent data = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals(BluetoothLEService.ACTION_DATA_AVAILABLE, data.getAction());
        assertEquals(CharacteristicIdentifier.NOTIFY_BB.getUuid(), data.getSerializableExtra(BluetoothLEService.EXTRA_CHARACTERISTIC_UUID));
    }

    @Test
    public void writesACharacteristicAndReadsItBack() throws InterruptedException {
        // ByteBuffer writes big-endian by default, so 3600 becomes 00 00 0E 10, the bytes the
        // device stores and the read returns.
        byte[] time = ByteBuffer.allocate(4).putInt(3600).array();
        // Answers are counted on from the current total because setUp already produced some. Two
        // more cover the write and the read, which run in call order, so the write-finished
        // broadcast comes just before the data broadcast.
        int answers = device.getAnswers();
        service.writeCharacteristic(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.TIME, time);
        service.readCharacteristic(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.TIME);
        device.awaitAnswers(answers + 2);
        shadowOf(getMainLooper()).idle();

        assertEquals(3600, device.getDeviceTime());
        List<Intent> intents = shadowOf(context).getBroadcastIntents();
        Intent written = intents.get(intents.size() - 2);
        Intent read = intents.get(intents.size() - 1);
        assertEquals(BluetoothLEService.ACTION_WRITE_FINISHED, written.getAction());
        assertEquals(BluetoothLEService.ACTION_DATA_AVAILABLE, read.getAction());
        assertEquals(CharacteristicIdentifier.TIME.getUuid(), read.getSerializableExtra(BluetoothLEService.EXTRA_CHARACTERISTIC_UUID));
        assertArrayEquals(time, read.getByteArrayExtra(BluetoothLEService.EXTRA_CHARACTERISTIC_DATA));
    }

    @Test
    public void readsTheSignalStrength() throws InterruptedException {
        int answers = device.getAnswers();
        service.readRssi();
        device.awaitAnswers(answers + 1);
        shadowOf(getMainLooper()).idle();

        List<Intent> intents = shadowOf(context).getBroadcastIntents();
        Intent rssi = intents.get(intents.size() - 1);
        assertEquals(BluetoothLEService.ACTION_RSSI_AVAILABLE, rssi.getAction());
        assertEquals(-71, rssi.getIntExtra(BluetoothLEService.EXTRA_ACTION_RSSI, 0));
    }

    @Test
    public void reconnectsFiveSecondsAfterALostConnection() throws InterruptedException {
        device.dropConnection();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count(BluetoothLEService.ACTION_GATT_DISCONNECTED));
        assertEquals(BluetoothLEService.ConnectionState.STATE_DISCONNECTED, service.getConnectionState());

        // At 4.9 s the delayed reconnect has not run yet; 400 ms more passes the 5 s mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(device.isConnected());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        device.awaitAnswers(2);
        shadowOf(getMainLooper()).idle();

        // The reconnect repeats the whole connection, so a second connected broadcast is sent and
        // NOTIFY_BB is notifying again.
        assertTrue(device.isConnected());
        assertEquals(2, count(BluetoothLEService.ACTION_GATT_CONNECTED));
        assertEquals(BluetoothLEService.ConnectionState.STATE_CONNECTED, service.getConnectionState());
        assertTrue(device.isNotifying(CharacteristicIdentifier.NOTIFY_BB));
    }

    @Test
    public void noReconnectOnceClosed() {
        device.dropConnection();
        shadowOf(getMainLooper()).idle();
        service.close();
        // Ten seconds is well past the 5 s reconnect delay, so the device staying disconnected,
        // with only setUp's connected broadcast, shows that close cancelled the reconnect.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertFalse(device.isConnected());
        assertEquals(1, count(BluetoothLEService.ACTION_GATT_CONNECTED));
    }

    @Test
    public void followsBluetoothOffAndOn() throws InterruptedException {
        // The service follows the adapter's state broadcast. Turning off disconnects at once, and
        // turning on again must reconnect within the 500 ms of looper time idled below.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(getMainLooper()).idle();
        assertFalse(device.isConnected());
        assertEquals(BluetoothLEService.ConnectionState.STATE_DISCONNECTED, service.getConnectionState());

        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        device.awaitAnswers(2);
        shadowOf(getMainLooper()).idle();

        assertTrue(device.isConnected());
        assertEquals(BluetoothLEService.ConnectionState.STATE_CONNECTED, service.getConnectionState());
        assertTrue(device.isNotifying(CharacteristicIdentifier.NOTIFY_BB));
    }

    @Test
    public void aNotificationLeavesThePendingOperationWaiting() throws Exception {
        // busy is private, so it is read by reflection.
        Field busy = BluetoothLEService.class.getDeclaredField("busy");
        busy.setAccessible(true);
        // what the queue thread does before it sends a read or a write
        service.setBusy();

        // A notification that arrives while an operation is outstanding must not clear busy. If it
        // did, the queue could send the next read or write before the pending one is answered.
        assertTrue(device.notifyInfo(InfoId.BatteryActSoc, 87.5));

        assertTrue(busy.getBoolean(service));
    }

    @Test
    public void connectingToAnotherDeviceClosesTheFormerGatt() throws InterruptedException {
        // This second StandInDevice sits at another address. Connecting there must disconnect the
        // first device and make getDeviceAddress report the new address.
        StandInDevice other = new StandInDevice(context, "AA:BB:CC:00:00:12", ServiceIdentifier.SERVICE_BB, "BB_V204");

        assertTrue(service.connect("AA:BB:CC:00:00:12", true, false));
        shadowOf(getMainLooper()).idle();
        other.awaitAnswers(1);
        shadowOf(getMainLooper()).idle();

        assertFalse(device.isConnected());
        assertTrue(other.isConnected());
        assertEquals("AA:BB:CC:00:00:12", service.getDeviceAddress());
    }

    @Test
    public void aCharacteristicWithoutTheNotificationDescriptorIsLeftAlone() {
        // TIME can be read and written, but offers no descriptor to switch notifications
        assertFalse(service.setCharacteristicNotification(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.CLIENT,
                CharacteristicIdentifier.TIME, true));
        // Running the operation directly, bypassing the check above, must still write no
        // descriptor to TIME.
        new SetNotificationOperation(service, null,
                service.getCharacteristicById(ServiceIdentifier.SERVICE_BB, CharacteristicIdentifier.TIME),
                "time", CharacteristicIdentifier.CLIENT.getUuid(), true).execute();
        assertTrue(device.getDescriptorWrites(CharacteristicIdentifier.TIME).isEmpty());
    }

    @Test
    public void closingEndsTheQueueThread() throws Exception {
        // consumer is private, so it is fetched by reflection before close. join waits at most two
        // seconds and returns even if the thread is still running, so isAlive decides the result.
        Field field = BluetoothLEService.class.getDeclaredField("consumer");
        field.setAccessible(true);
        Thread consumer = (Thread) field.get(service);
        service.close();
        consumer.join(2000);
        assertFalse(consumer.isAlive());
    }
}
