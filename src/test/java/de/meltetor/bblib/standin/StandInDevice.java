/*
 * Stand-in for the battery monitor / solar charger hardware (part 1 of 2): one Bluetooth LE
 * peripheral as Robolectric's Bluetooth shadows let the app meet it. It advertises through
 * ShadowBluetoothLeScanner, offers its GATT services through ShadowBluetoothDevice and
 * ShadowBluetoothGatt, answers reads from the values its caller sets, records what the app writes
 * and sends a notification when its caller asks. The bytes come from StandInRecords.
 */
package de.meltetor.bblib.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.solar.BatterySettings;
import app.solar.Command;
import app.solar.HistoryEntry;
import app.solar.InfoId;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.ServiceIdentifier;

/**
 * Typical use: {@code new StandInDevice(context, "AA:BB:CC:DD:EE:01", ServiceIdentifier.SERVICE_BB,
 * "BB_V204")}, set the values, {@link #advertise()}; once the app connects, {@link #notifyInfo}
 * and friends send notifications and {@link #getWrites} tells what the app wrote. Bluetooth must
 * be switched on in the host before {@link #advertise()}.
 */
public class StandInDevice {

    /**
     * Number of day-log slots. Day-log indices always wrap modulo this size.
     */
    private static final int DAY_LOG_SIZE = 144;

    private final Context context;
    private final String address;
    private final ServiceIdentifier service;
    private final String name;
    private final BluetoothDevice device;
    /**
     * Connection and discovery callbacks go through this handler, so they reach the app only when
     * a test idles the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Used for the advertisement and set on each new GATT, so remote RSSI reads return it.
     */
    private int rssi = -60;
    private boolean connectable = true;
    /**
     * Stays null until setBroadcast or setShortBroadcast is called, and is passed to the
     * advertising bytes as is.
     */
    private byte[] manufacturerData;

    private DeviceModel model = DeviceModel.UNKNOWN;
    private String firmwareRevision = "";
    private int deviceTime;
    /**
     * Bytes returned for a SETTINGS_BB read. A write of that characteristic replaces them.
     */
    private byte[] settings = new byte[0];
    private final List<HistoryEntry> historyDays = new ArrayList<>();
    private final StandInRecords.DayRecord[] dayLog = new StandInRecords.DayRecord[DAY_LOG_SIZE];
    /**
     * Start pointer for day-log reads when a SET_LOG_TYPE write gives no index of its own.
     */
    private int newestDayLogRecord;
    private boolean dayLogWithBooster;

    /**
     * Set by the last SET_LOG_TYPE write. Value 1 makes LOGENTRY reads return day-log pairs, and
     * anything else returns history days.
     */
    private int logType;
    /**
     * Read cursors, both reset by each SET_LOG_TYPE write.
     */
    private int historyIndex;
    private int dayLogIndex;

    /**
     * Replaced on every connectGatt for this address, and null before the first.
     */
    private Link link;
    /**
     * Recorded copies per characteristic, kept across connections.
     */
    private final Map<CharacteristicIdentifier, List<byte[]>> writes = new HashMap<>();
    private final Map<CharacteristicIdentifier, List<byte[]>> descriptorWrites = new HashMap<>();
    /**
     * Characteristics the app enabled notifications for. Cleared on every connection state change,
     * so the app must enable them again after reconnecting.
     */
    private final Set<CharacteristicIdentifier> notifying = new HashSet<>();
    /**
     * Count of answered GATT requests, guarded by this object's monitor and signalled with
     * notifyAll.
     */
    private int answers;

    /**
     * @param service SERVICE_BB or SERVICE_BS; null for a device in update mode, which offers
     *                no vendor service (its name then starts with "BASIC#")
     * @param name    the device name, advertised and read: "..._V&lt;version&gt;"
     */
    public StandInDevice(Context context, String address, ServiceIdentifier service, String name) {
        this.context = context;
        this.address = address;
        this.service = service;
        this.name = name;
        // Robolectric hands out the shadowed device for this address, which the app later gets
        // from its own scan or lookup.
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    // ----------------------------------------------------------------------------- advertising

    public synchronized StandInDevice setRssi(int rssi) {
        // Takes effect for later advertise calls and for GATTs created afterwards.
        this.rssi = rssi;
        return this;
    }

    /**
     * A device that is not connectable advertises without the connectable bit and never answers a
     * connection request.
     */
    public synchronized StandInDevice setConnectable(boolean connectable) {
        this.connectable = connectable;
        return this;
    }

    /**
     * Advertised values in the long layout; batteryCurrent and soc may be null (soc needs a
     * current).
     */
    public synchronized StandInDevice setBroadcast(double batteryVoltage, double solarCurrent, double solarCharge,
                                                   double solarEnergy, Double batteryCurrent, Integer soc) {
        // Replaces any earlier broadcast data. Only the next advertise call sends it.
        manufacturerData = StandInRecords.broadcast(batteryVoltage, solarCurrent, solarCharge, solarEnergy,
                batteryCurrent, soc);
        return this;
    }

    /** Advertised values in the 7-byte layout. */
    public synchronized StandInDevice setShortBroadcast(double batteryVoltage, double batteryCurrent, int soc) {
        // Replaces the long layout if both setters are used, since the last setter wins.
        manufacturerData = StandInRecords.shortBroadcast(batteryVoltage, batteryCurrent, soc);
        return this;
    }

    /**
     * Puts the device in range: the phone's scanner keeps the advertisement for every later
     * scan, and a scan already running hears it now. Advertise once with the final values.
     */
    public synchronized void advertise() {
        // Without a service, as in update mode, no vendor service UUID is advertised.
        byte[] raw = StandInRecords.advertising(service == null ? null : service.getUuid(), name, manufacturerData);
        // event type: bit 0 connectable, bit 4 legacy advertisement
        int eventType = (connectable ? 0x01 : 0) | 0x10;
        // The arguments after the device are the event type and primary PHY 1 (LE 1M). Then follow
        // no secondary PHY, no advertising set id (0xFF) and no TX power (127). Then the RSSI, no
        // periodic interval, the parsed record and the current timestamp.
        ScanResult result = new ScanResult(device, eventType, 1, 0, 0xFF, 127, rssi, 0,
                ScanRecord.parseFromBytes(raw), SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // The scanner is null while the adapter is off, and the check turns that into a clear
        // failure.
        if (scanner == null) {
            throw new IllegalStateException("Bluetooth is off: nobody can hear the device");
        }
        // The stored result reaches every scan started later. Calling advertise again stores a
        // second result, which is why it should be called once.
        shadowOf(scanner).addScanResult(result);
        // Scans already running receive the result at once, on the caller's thread.
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ----------------------------------------------------------------------------- values read

    /** The model code goes into byte 4 of the PnP id, where the app takes it from. */
    public synchronized StandInDevice setModel(DeviceModel model) {
        // UNKNOWN leaves the PnP id all zeros.
        this.model = model;
        return this;
    }

    public synchronized StandInDevice setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
        return this;
    }

    /** The device clock, seconds since midnight; the app may write another time. */
    public synchronized StandInDevice setDeviceTime(int secondOfDay) {
        deviceTime = secondOfDay;
        return this;
    }

    public synchronized int getDeviceTime() {
        return deviceTime;
    }

    public synchronized StandInDevice setSettings(BatterySettings batterySettings) {
        // Serialized now, so later changes to the passed object do not reach the device.
        settings = batterySettings.serialize();
        return this;
    }

    /** The settings the device holds now, including what the app wrote. */
    public synchronized BatterySettings getSettings() {
        // A new object is parsed from the current bytes on each call, so it reflects the app's
        // last write.
        return new BatterySettings(settings);
    }

    /**
     * Adds a history day; the entry's date tells which day it is. Days are served in the order
     * they are added, each reply carrying the number of days as maxDay.
     */
    public synchronized StandInDevice addHistoryDay(HistoryEntry day) {
        // Days are not sorted. The reply order is the order of adding.
        historyDays.add(day);
        return this;
    }

    /** Fills one slot (0..143) of the day log; the last slot set is the newest record. */
    public synchronized StandInDevice setDayLogRecord(int record, int dayCounter, int secondOfDay,
                                                      double batteryVoltage, double solarCurrent, int chargerStatus,
                                                      double batteryCurrent, double batteryCharge) {
        // A slot outside 0..143 throws ArrayIndexOutOfBoundsException. Booster values are 0 in
        // this form.
        dayLog[record] = new StandInRecords.DayRecord(dayCounter, secondOfDay, batteryVoltage, solarCurrent,
                chargerStatus, batteryCurrent, batteryCharge, 0, 0);
        newestDayLogRecord = record;
        return this;
    }

    /** Like the other, for a device with a booster: the day log then uses the 17-byte records. */
    public synchronized StandInDevice setDayLogRecord(int record, int dayCounter, int secondOfDay,
                                                      double batteryVoltage, double solarCurrent, int chargerStatus,
                                                      double batteryCurrent, double batteryCharge,
                                                      double boosterVoltage, double boosterCurrent) {
        dayLog[record] = new StandInRecords.DayRecord(dayCounter, secondOfDay, batteryVoltage, solarCurrent,
                chargerStatus, batteryCurrent, batteryCharge, boosterVoltage, boosterCurrent);
        newestDayLogRecord = record;
        // Once set, the flag stays on, so every pair served afterwards uses the booster layout,
        // slots set without booster values included.
        dayLogWithBooster = true;
        return this;
    }

    // ----------------------------------------------------------------------------- records

    /** The values the app wrote to a characteristic, oldest first. */
    public synchronized List<byte[]> getWrites(CharacteristicIdentifier characteristic) {
        // A new list is returned, so the caller cannot change the record, though the arrays in it
        // are the recorded ones. An unknown characteristic gives an empty list.
        return new ArrayList<>(writes.getOrDefault(characteristic, new ArrayList<>()));
    }

    /** The values the app wrote to the notification descriptor of a characteristic, oldest first. */
    public synchronized List<byte[]> getDescriptorWrites(CharacteristicIdentifier characteristic) {
        return new ArrayList<>(descriptorWrites.getOrDefault(characteristic, new ArrayList<>()));
    }

    /** Whether the app has switched notifications on for the characteristic on this link. */
    public synchronized boolean isNotifying(CharacteristicIdentifier characteristic) {
        return notifying.contains(characteristic);
    }

    public synchronized boolean isConnected() {
        // The connected flag is set only when a posted connection event runs, and a GATT the app
        // has closed counts as disconnected even if the flag is still true.
        return link != null && link.connected && !shadowOf(link.gatt).isClosed();
    }

    /** How many GATT requests (reads, writes, descriptor writes, RSSI reads) the device has answered. */
    public synchronized int getAnswers() {
        return answers;
    }

    /**
     * Waits (about 5 s at most) until the device has answered {@code count} requests in all, the
     * app's callback for the last one included: the app sends its requests from a thread of its own.
     */
    public synchronized void awaitAnswers(int count) throws InterruptedException {
        // At most 500 rounds of about 10 ms each give roughly 5 s. wait releases the monitor, so
        // answered() on the app's thread can run and wake this loop early.
        for (int round = 0; answers < count; round++) {
            if (round == 500) {
                throw new AssertionError("the app made " + answers + " of " + count + " requests");
            }
            wait(10);
        }
    }

    private synchronized void answered() {
        // Called after the app's callback returns, so a waiter sees the app's handling of the
        // answer as complete.
        answers++;
        notifyAll();
    }

    // ----------------------------------------------------------------------------- notifications

    /** NOTIFY_BB in the 4-byte form, e.g. notifyInfo(InfoId.BatteryActSoc, 87.5). */
    public boolean notifyInfo(InfoId id, double value) {
        return notifyValue(CharacteristicIdentifier.NOTIFY_BB, StandInRecords.infoValue(id, value));
    }

    public boolean notifyActual(double batteryVoltage, double solarCurrent) {
        // Each notify method returns false when the app has not enabled that characteristic.
        // ACTUAL_BS, SERIAL_BS, STATUS_BS and ACCUMULATED exist only on a BS device.
        return notifyValue(CharacteristicIdentifier.ACTUAL_BS, StandInRecords.actual(batteryVoltage, solarCurrent));
    }

    public boolean notifyAccumulated(double solarCharge, double solarEnergy) {
        return notifyValue(CharacteristicIdentifier.ACCUMULATED, StandInRecords.accumulated(solarCharge, solarEnergy));
    }

    public boolean notifySerial(double batteryVoltage, double solarVoltage, double solarCurrent, int chargerStatus) {
        return notifyValue(CharacteristicIdentifier.SERIAL_BS,
                StandInRecords.serial(batteryVoltage, solarVoltage, solarCurrent, chargerStatus));
    }

    public boolean notifyStatus(int chargerStatus) {
        return notifyValue(CharacteristicIdentifier.STATUS_BS, StandInRecords.status(chargerStatus));
    }

    public boolean notifyConsole(String text) {
        // Console text goes out as raw UTF-8 bytes on the console service, which exists whenever a
        // vendor service is offered.
        return notifyValue(CharacteristicIdentifier.CONSOLE_READ, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the value if the app has switched notifications on for it; false otherwise (no link,
     * not offered, not switched on).
     */
    private boolean notifyValue(CharacteristicIdentifier id, byte[] value) {
        Link current;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            current = link;
            if (current == null || !current.connected || !notifying.contains(id)) {
                return false;
            }
            characteristic = current.characteristics.get(id);
            // The value is also set on the characteristic for the older callback, which reads it
            // from there.
            characteristic.setValue(value);
        }
        // From API 33 the callback receives the value as an argument. Before that only the
        // two-argument form exists.
        if (Build.VERSION.SDK_INT >= 33) {
            current.app.onCharacteristicChanged(current.gatt, characteristic, value);
        } else {
            current.app.onCharacteristicChanged(current.gatt, characteristic);
        }
        return true;
    }

    // ----------------------------------------------------------------------------- link

    /** The radio link is lost (device switched off or out of range for a moment). */
    public void dropConnection() {
        // Without a link nothing happens. Otherwise the shadow reports the disconnection to the
        // Link, which posts it to the app like any state change.
        Link current;
        synchronized (this) {
            current = link;
        }
        if (current != null) {
            shadowOf(current.gatt).notifyDisconnection(address);
        }
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Called inside connectGatt: the device answers the connection request a moment later. */
    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        Link newLink = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newLink);
        synchronized (this) {
            link = newLink;
            // Rssi and connectable are read under the monitor, so they match the values at the
            // moment of connecting.
            shadowGatt.setRssi(rssi);
            // A non-connectable device still gets a link but never posts a connection, so the app
            // waits in vain, as with a device that will not answer.
            if (!connectable) {
                return;
            }
        }
        // Posting delays the connection event until after connectGatt has returned and the test
        // idles the main looper.
        mainHandler.post(() -> shadowGatt.notifyConnection(address));
    }

    /** A fresh GATT table for each connection, as discovery builds it anew. */
    private Map<CharacteristicIdentifier, BluetoothGattCharacteristic> offerServices(Link current) {
        // Services from an earlier connection on this GATT are removed first, so a reconnect does
        // not offer them twice.
        ShadowBluetoothGatt shadowGatt = shadowOf(current.gatt);
        for (BluetoothGattService old : current.services) {
            shadowGatt.removeDiscoverableService(old);
        }
        current.services.clear();
        Map<CharacteristicIdentifier, BluetoothGattCharacteristic> result = new HashMap<>();
        // Generic access and device information are always offered. The vendor and console
        // services come only when a service was given.
        BluetoothGattService access = newService(ServiceIdentifier.SERVICE_GENERIC_ACCESS);
        readable(access, CharacteristicIdentifier.DEVICE_NAME, false, result);
        BluetoothGattService info = newService(ServiceIdentifier.SERVICE_DEVICE_INFO);
        readable(info, CharacteristicIdentifier.PNP_ID, false, result);
        readable(info, CharacteristicIdentifier.FIRMWARE_REVISION, false, result);
        List<BluetoothGattService> services = new ArrayList<>(Arrays.asList(access, info));
        if (service != null) {
            BluetoothGattService vendor = newService(service);
            // A BB device notifies on NOTIFY_BB alone. Any other service gets the four
            // solar-charger characteristics.
            if (service == ServiceIdentifier.SERVICE_BB) {
                notifying(vendor, CharacteristicIdentifier.NOTIFY_BB, shadowGatt, result);
            } else {
                notifying(vendor, CharacteristicIdentifier.ACTUAL_BS, shadowGatt, result);
                notifying(vendor, CharacteristicIdentifier.SERIAL_BS, shadowGatt, result);
                notifying(vendor, CharacteristicIdentifier.STATUS_BS, shadowGatt, result);
                notifying(vendor, CharacteristicIdentifier.ACCUMULATED, shadowGatt, result);
            }
            // Settings, log entry and time are readable and writable on both device kinds.
            readable(vendor, CharacteristicIdentifier.SETTINGS_BB, true, result);
            readable(vendor, CharacteristicIdentifier.LOGENTRY, true, result);
            readable(vendor, CharacteristicIdentifier.TIME, true, result);
            BluetoothGattService console = newService(ServiceIdentifier.SERVICE_CONSOLE);
            notifying(console, CharacteristicIdentifier.CONSOLE_READ, shadowGatt, result);
            services.add(vendor);
            services.add(console);
        }
        for (BluetoothGattService each : services) {
            shadowGatt.addDiscoverableService(each);
            current.services.add(each);
        }
        return result;
    }

    private static BluetoothGattService newService(ServiceIdentifier id) {
        return new BluetoothGattService(id.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void readable(BluetoothGattService owner, CharacteristicIdentifier id, boolean writable,
                                 Map<CharacteristicIdentifier, BluetoothGattCharacteristic> into) {
        // Read only, or read and write. Properties and permissions follow the same flag.
        int properties = BluetoothGattCharacteristic.PROPERTY_READ
                | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0);
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ
                | (writable ? BluetoothGattCharacteristic.PERMISSION_WRITE : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id.getUuid(), properties, permissions);
        // the host only answers a read of a characteristic that holds a value; the answer itself
        // is put in place when the read arrives
        characteristic.setValue(new byte[0]);
        owner.addCharacteristic(characteristic);
        into.put(id, characteristic);
    }

    private static void notifying(BluetoothGattService owner, CharacteristicIdentifier id, ShadowBluetoothGatt shadowGatt,
                                  Map<CharacteristicIdentifier, BluetoothGattCharacteristic> into) {
        // Notify-only characteristic carrying the client configuration descriptor, whose write the
        // Link sees in onDescriptorWrite.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CharacteristicIdentifier.CLIENT.getUuid(),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        owner.addCharacteristic(characteristic);
        // The shadow only lets the app enable notifications on characteristics allowed here.
        shadowGatt.allowCharacteristicNotification(characteristic);
        into.put(id, characteristic);
    }

    /** The device's answer to a read of the characteristic. */
    private synchronized byte[] answer(CharacteristicIdentifier id, byte[] current) {
        switch (id) {
            case DEVICE_NAME:
                return name.getBytes(StandardCharsets.UTF_8);
            case PNP_ID:
                byte[] pnp = new byte[7];
                if (model != DeviceModel.UNKNOWN) {
                    // The model's name without its first two characters is read as hexadecimal
                    // into byte 4. A name ending in "20" gives 0x20, and a non-hex ending throws
                    // NumberFormatException.
                    pnp[4] = (byte) Integer.parseInt(model.name().substring(2), 16);
                }
                return pnp;
            case FIRMWARE_REVISION:
                return firmwareRevision.getBytes(StandardCharsets.UTF_8);
            case TIME:
                return StandInRecords.timeOfDay(deviceTime);
            case SETTINGS_BB:
                return settings;
            case LOGENTRY:
                // Each LOGENTRY read advances the chosen cursor, so successive reads return
                // successive entries.
                return logType == 1 ? nextDayLogPair() : nextHistoryDay();
            default:
                return current;
        }
    }

    private byte[] nextHistoryDay() {
        if (historyDays.isEmpty()) {
            return StandInRecords.emptyHistory();
        }
        // The index wraps, so with three days the fourth read serves the first day again.
        HistoryEntry day = historyDays.get(historyIndex % historyDays.size());
        historyIndex++;
        return StandInRecords.historyDay(day, historyDays.size());
    }

    /** Two records: the one the pointer is at and the one before it; then two steps back. */
    private byte[] nextDayLogPair() {
        // Slot 0's predecessor wraps to 143.
        int previous = (dayLogIndex + DAY_LOG_SIZE - 1) % DAY_LOG_SIZE;
        byte[] reply = StandInRecords.dayLogPair(dayLog[dayLogIndex], dayLog[previous], dayLogWithBooster);
        // The pointer moves two slots back for the next read, wrapping from 0 to 142 and from 1 to
        // 143. Slots never set are passed on as null.
        dayLogIndex = (dayLogIndex + DAY_LOG_SIZE - 2) % DAY_LOG_SIZE;
        return reply;
    }

    private synchronized void onWrite(CharacteristicIdentifier id, byte[] value) {
        // The value is cloned so later changes to the characteristic do not alter the record. A
        // null value is recorded as an empty array.
        byte[] copy = value == null ? new byte[0] : value.clone();
        writes.computeIfAbsent(id, key -> new ArrayList<>()).add(copy);
        switch (id) {
            case TIME:
                deviceTime = StandInRecords.readTimeOfDay(copy);
                break;
            case SETTINGS_BB:
                settings = copy;
                break;
            case LOGENTRY:
                // Only a SET_LOG_TYPE command with at least a type byte switches logs and resets
                // both cursors. Other LOGENTRY writes, such as a reboot, are only recorded.
                if (copy.length > 1 && copy[0] == Command.SET_LOG_TYPE.getCode()) {
                    logType = copy[1];
                    historyIndex = 0;
                    // An optional third byte gives the start slot, read unsigned and wrapped, so
                    // 200 becomes 56. Without it reading starts at the newest record set.
                    dayLogIndex = copy.length > 2 ? (copy[2] & 0xFF) % DAY_LOG_SIZE : newestDayLogRecord;
                }
                break;
            default:
                break;
        }
    }

    private synchronized void onDescriptorWrite(CharacteristicIdentifier id, byte[] value) {
        byte[] copy = value == null ? new byte[0] : value.clone();
        descriptorWrites.computeIfAbsent(id, key -> new ArrayList<>()).add(copy);
        // Only the exact enable value turns notifications on. Any other value, disabling or
        // indication included, turns them off.
        if (Arrays.equals(copy, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(id);
        } else {
            notifying.remove(id);
        }
    }

    /**
     * Sits between the host's GATT and the app's callback: connection events arrive a moment
     * later on the main looper (and not at all once the app has closed the GATT, as on a phone);
     * reads get the device's answer; writes are recorded and take effect.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services = new ArrayList<>();
        /**
         * Replaced with a fresh table each time the link connects, so it is empty until the first
         * connection event.
         */
        Map<CharacteristicIdentifier, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        boolean connected;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The event is posted, and the closed check runs when it is delivered. A GATT the app
            // closed meanwhile is marked disconnected and its app gets no callback. The services
            // are offered before the app hears of the connection, so a discovery it starts finds
            // them.
            mainHandler.post(() -> {
                boolean closed = shadowOf(gatt).isClosed();
                synchronized (StandInDevice.this) {
                    connected = !closed && newState == BluetoothProfile.STATE_CONNECTED;
                    notifying.clear();
                    if (connected) {
                        characteristics = offerServices(this);
                    }
                }
                if (!closed) {
                    app.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Posted like connection events, so discovery results arrive only when the test idles
            // the main looper, and never for a closed GATT.
            mainHandler.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // The answer replaces the value the host read and is also stored on the
            // characteristic, so both the argument and getValue show it.
            byte[] reply = answer(CharacteristicIdentifier.fromUuid(characteristic.getUuid()), value);
            characteristic.setValue(reply);
            app.onCharacteristicRead(g, characteristic, reply, status);
            answered();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form has no value argument, so the app finds the answer only on
            // the characteristic.
            characteristic.setValue(answer(CharacteristicIdentifier.fromUuid(characteristic.getUuid()),
                    characteristic.getValue()));
            app.onCharacteristicRead(g, characteristic, status);
            answered();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The write is recorded and takes effect before the app's callback, so the app sees
            // the new state as soon as its write completes.
            onWrite(CharacteristicIdentifier.fromUuid(characteristic.getUuid()), characteristic.getValue());
            app.onCharacteristicWrite(g, characteristic, status);
            answered();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The characteristic is found through the descriptor's owner, so enabling is recorded
            // per characteristic.
            StandInDevice.this.onDescriptorWrite(
                    CharacteristicIdentifier.fromUuid(descriptor.getCharacteristic().getUuid()), descriptor.getValue());
            app.onDescriptorWrite(g, descriptor, status);
            answered();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssiValue, int status) {
            // RSSI reads are only passed on, but they still count as answers for awaitAnswers.
            app.onReadRemoteRssi(g, rssiValue, status);
            answered();
        }
    }
}
