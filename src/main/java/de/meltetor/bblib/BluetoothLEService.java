package de.meltetor.bblib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import app.base.BleServiceHelper;
import app.bluetooth.Operation;
import app.bluetooth.ReadCharacteristicOperation;
import app.bluetooth.ReadRssiOperation;
import app.bluetooth.SetNotificationOperation;
import app.bluetooth.WriteCharacteristicOperation;
import app.logging.AppUtils;
import app.logging.FileLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base class for Bluetooth LE communication with Gatt services.
 */
public class BluetoothLEService extends Service {

	public static final String ACTION_GATT_CONNECTED = "de.meltetor.bblib.BluetoothLEService.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "de.meltetor.bblib.BluetoothLEService.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "de.meltetor.bblib.BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "de.meltetor.bblib.BluetoothLEService.ACTION_DATA_AVAILABLE";
	public static final String ACTION_RSSI_AVAILABLE = "de.meltetor.bblib.BluetoothLEService.ACTION_RSSI_AVAILABLE";
	public static final String ACTION_WRITE_FINISHED = "de.meltetor.bblib.BluetoothLEService.ACTION_WRITE_FINISHED";

	public static final String EXTRA_CHARACTERISTIC_UUID = "de.meltetor.bblib.BluetoothLEService.EXTRA_CHARACTERISTIC_UUID";
	public static final String EXTRA_CHARACTERISTIC_DATA = "de.meltetor.bblib.BluetoothLEService.EXTRA_CHARACTERISTIC_DATA";
	public static final String EXTRA_ACTION_RSSI = "de.meltetor.bblib.BluetoothLEService.EXTRA_ACTION_RSSI";

	public static enum ConnectionState {
		STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED, STATE_DISCOVERING, STATE_DISCOVERED
	}

	private final static String TAG = BluetoothLEService.class.getSimpleName();

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;

	/**
	 * Used both as the busy polling interval and as the pause between queued operations.
	 */
	public int commandDelayMs = 30;

	/**
	 * Set by the consumer before each operation and cleared by every GATT callback but a
	 * notification, and by cancel().
	 */
	private volatile boolean busy;
	private String deviceAddress;
	private Handler handler;
	private ScheduledThreadPoolExecutor rssiExecutor;

	private BleServiceHelper bleServiceHelper;

	private ConnectionState connectionState = ConnectionState.STATE_DISCONNECTED;
	private Consumer consumer;
	private final IBinder binder = new LocalBinder();
	private BluetoothManager bluetoothManager;
	/**
	 * The queue holds up to 1024 operations; put() blocks the calling thread when it is full.
	 */
	private BlockingQueue<Operation> commandQueue = new ArrayBlockingQueue<Operation>(1024);
	private boolean receiverRegistered;
	/**
	 * Receiver listening for Bluetooth Adapter state changes.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String tmpAction = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(tmpAction)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state) {
				case BluetoothAdapter.STATE_TURNING_OFF:
					FileLogger.debugFormat(TAG, "BluetoothBroadcastReceiver.onReceive() - turning off");
					// Closing the gatt while the adapter turns off means STATE_ON later creates a
					// fresh connection through connect.
					disconnect();
					break;
				case BluetoothAdapter.STATE_OFF:
					FileLogger.debugFormat(TAG, "BluetoothBroadcastReceiver.onReceive() - off");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					FileLogger.debugFormat(TAG, "BluetoothBroadcastReceiver.onReceive() - turning on");
					break;
				case BluetoothAdapter.STATE_ON:
					FileLogger.debugFormat(TAG, "BluetoothBroadcastReceiver.onReceive() - on");
					connect(deviceAddress, true, false);
					break;
				}
			}
		}
	};

	/**
	 * Callback for Bluetooth device interactions.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		protected void onConnected() {
			FileLogger.info(TAG, "GattCallback.onConnected() - Connected to GATT server.");
			// The address is taken from the connected device so the delayed reconnect and the
			// adapter STATE_ON handler target the same device.
			deviceAddress = bluetoothGatt.getDevice().getAddress();
			FileLogger.debugFormat(TAG, String.format("GattCallback.onConnected()() - DiscoveryDelay=%d", discoveryDelay));
			Runnable tmpTask = new Runnable() {

				public void run() {
					FileLogger.debugFormat(TAG, "GattCallback.onConnected() - ");
					if (bluetoothGatt != null) {
						// Attempts to discover services after successful
						// connection.
						boolean tmpResult = bluetoothGatt.discoverServices();
						FileLogger.info(TAG, "GattCallback.onConnected() - Attempting to start service discovery:"
								+ tmpResult);
						// busy stays true until onServicesDiscovered or another callback clears
						// it. A new Consumer is started for each connection; the previous one is
						// cancelled on disconnect.
						busy = true;
						consumer = new Consumer();
						consumer.start();
						connectionState = ConnectionState.STATE_DISCOVERING;
						startServiceHelper();
					}
					else {
						FileLogger.debugFormat(TAG, "GattCallback.onConnected() - aBluetoothGatt is null");
					}
				}
			};
			// Discovery starts after discoveryDelay: 0 ms on the first connection, 200 ms after a
			// remote disconnect and 500 ms after disconnect(). ACTION_GATT_CONNECTED is broadcast
			// at once, before discovery.
			handler.postDelayed(tmpTask, discoveryDelay);
			broadcastAction(ACTION_GATT_CONNECTED);
		}

		protected void onDisconnected() {
			FileLogger.info(TAG, "GattCallback.onDisconnected() - Disconnected from GATT server.");
			connectionState = ConnectionState.STATE_DISCONNECTED;
			if (consumer != null) {
				consumer.cancel();
			}
			disconnectServiceHelper();
			discoveryDelay = 200;
			broadcastAction(ACTION_GATT_DISCONNECTED);
			if (rssiExecutor != null) {
				rssiExecutor.shutdown();
				rssiExecutor = null;
			}
			if (bluetoothGatt != null) {
				// Only disconnect() is called here; the BluetoothGatt object is kept so
				// connectDevice can reuse it for the same address.
				bluetoothGatt.disconnect();
			}
			FileLogger.debugFormat(TAG, "GattCallback.onDisconnected() - waiting 5 seconds before reconnecting");
			Runnable tmpTask = new Runnable() {

				public void run() {
					FileLogger.debugFormat(TAG, "GattCallback.onDisconnected() - reconnecting");
					BluetoothLEService.this.connect(deviceAddress, true, true);
				}
			};
			// Reconnects after 5000 ms with cache refresh. If close() has cleared deviceAddress
			// by then, connect returns false and no reconnect happens.
			handler.postDelayed(tmpTask, 5000);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic) {
			FileLogger.verbose(TAG, "GattCallback.onCharacteristicChanged() - ");
			// The helper gets the value before the broadcast is sent.
			if (bleServiceHelper != null) {
				bleServiceHelper.handleCharacteristic(aCharacteristic.getUuid(), aCharacteristic.getValue());
			}
			broadcastCharacteristic(ACTION_DATA_AVAILABLE, aCharacteristic);
			// Notifications leave busy alone: they answer no queued operation, so a pending read
			// or write still holds the consumer until its own callback arrives.
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.bluetooth.BluetoothGattCallback#onCharacteristicRead(
		 * android.bluetooth.BluetoothGatt,
		 * android.bluetooth.BluetoothGattCharacteristic, int)
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
			FileLogger.verbose(TAG, "GattCallback.onCharacteristicRead() - ");
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic(ACTION_DATA_AVAILABLE, aCharacteristic);
			}
			else {
				FileLogger.warningFormat(TAG, "GattCallback.onCharacteristicRead() - status %d is not success", aStatus);
			}
			busy = false;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic, int aStatus) {
			FileLogger.verbose(TAG, "GattCallback.onCharacteristicWrite() - ");
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic(ACTION_WRITE_FINISHED, aCharacteristic);
			}
			else {
				FileLogger.warningFormat(TAG, "GattCallback.onCharacteristicWrite() - status %d is not success", aStatus);
			}
			busy = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onConnectionStateChange(android
		 * .bluetooth.BluetoothGatt, int, int)
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState) {
			FileLogger.debugFormat(TAG, "GattCallback.onConnectionStateChange() - ");
			// A non-zero status is only logged; the reaction depends on aNewState alone.
			if (aStatus != 0) {
				FileLogger.warningFormat(TAG, "onConnectionStateChange() - status %d is not success", aStatus);
			}
			if (aNewState == BluetoothProfile.STATE_CONNECTED) {
				onConnected();
			}
			else if (aNewState == BluetoothProfile.STATE_DISCONNECTED) {
				onDisconnected();
			}
			// Any connection state change ends a pending wait of the consumer.
			busy = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onDescriptorWrite(android.bluetooth
		 * .BluetoothGatt, android.bluetooth.BluetoothGattDescriptor, int)
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
			FileLogger.verbose(TAG, "GattCallback.onDescriptorWrite() - ");
			if (aStatus != BluetoothGatt.GATT_SUCCESS) {
				FileLogger.warningFormat(TAG, "GattCallback.onDescriptorWrite() - status %d is not success", aStatus);
			}
			busy = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.bluetooth.BluetoothGattCallback#onReadRemoteRssi(android.bluetooth
		 * .BluetoothGatt, int, int)
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt aGatt, int aRssi, int aStatus) {
			FileLogger.verbose(TAG, "GattCallback.onReadRemoteRssi() - ");
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				broadcastRssi(ACTION_RSSI_AVAILABLE, aRssi);
			}
			else {
				FileLogger.warningFormat(TAG, "GattCallback.onReadRemoteRssi() - status %d is not success", aStatus);
			}
			busy = false;
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt aGatt, int aStatus) {
			FileLogger.info(TAG, "GattCallback.onServicesDiscovered() - ");
			if (aStatus == BluetoothGatt.GATT_SUCCESS) {
				// The queue is cleared before setNotifications enqueues the notification writes.
				// Reversing the order would drop them together with the commands queued before
				// discovery.
				commandQueue.clear();
				if (FileLogger.isVerboseEnabled()) {
					printServices();
				}
				broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
				// STATE_CONNECTED is reached only after a successful discovery. If discovery
				// fails, the state stays STATE_DISCOVERING and nothing retries it.
				connectionState = ConnectionState.STATE_CONNECTED;
				setNotifications(true);
				FileLogger.debugFormat(TAG, String.format("GattCallback.onServicesDiscovered() - address=%s",
						deviceAddress));
				// The executor is created only once per connection. onDisconnected and
				// stopRssiTask null it so the next discovery starts a new one.
				if (rssiExecutor == null) {
					FileLogger.debugFormat(TAG, "GattCallback.onServicesDiscovered() - starting ReadRssiTask");
					rssiExecutor = new ScheduledThreadPoolExecutor(1);
					// The first RSSI read comes 10 s after discovery, then 2 s after each previous
					// run ends. The task only enqueues, so RSSI reads are serialized with reads
					// and writes.
					rssiExecutor.scheduleWithFixedDelay(new ReadRssiTask(), 10, 2, TimeUnit.SECONDS);
				}
			}
			else {
				FileLogger.warningFormat(TAG, "GattCallback.onServicesDiscovered() - received: " + aStatus);
			}
			busy = false;
		}
	};

	class ReadRssiTask implements Runnable {

		@Override
		public void run() {
			readRssi();
		}
	}

	private ArrayList<NotificationRequest> notifications = new ArrayList<NotificationRequest>();

	private long discoveryDelay = 0;

	private boolean connectDevice(BluetoothDevice aDevice, boolean anAutoConnect, boolean aRefreshDeviceCache) {
		if (bluetoothAdapter == null || aDevice == null) {
			FileLogger.warningFormat(TAG,
					"connect() - BluetoothAdapter not initialized or unspecified Bluetooth device.");
			return false;
		}
		FileLogger.debugFormat(
				TAG,
				String.format(
						"connect() - address to connect=%s, old address=%s, existing BluetoothGatt=%s",
						aDevice.getAddress(), deviceAddress, bluetoothGatt != null));
		// Previously connected device. Try to reconnect.
		if (deviceAddress != null && deviceAddress.equals(aDevice.getAddress()) && bluetoothGatt != null) {
			FileLogger.debugFormat(TAG, "connect() - Trying to use an existing BluetoothGatt for connection.");
			if (bluetoothGatt.connect()) {
				connectionState = ConnectionState.STATE_CONNECTING;
				FileLogger.debugFormat(TAG, "connect() - connection attempt was initiated successfully");
				return true;
			}
			FileLogger.debugFormat(TAG, "connect() - connection attempt was not initiated successfully");
		}
		FileLogger.debugFormat(TAG, "connect() - Trying to create a new connection to " + aDevice.getAddress());
		connectionState = ConnectionState.STATE_CONNECTING;
		// A gatt of another address, or one that failed to reconnect, is closed before it is
		// replaced, so its client slot is released.
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
		}
		bluetoothGatt = aDevice.connectGatt(this, anAutoConnect, gattCallback);
		// The refresh runs on the gatt just created, right after connectGatt and on the calling
		// thread.
		if (aRefreshDeviceCache) {
			refreshDeviceCache();
		}
		return true;
	}

	/**
	 * Receivers of broadcastAction, broadcastRssi and broadcastCharacteristic need this filter; it
	 * covers all six actions.
	 */
	public static IntentFilter gattIntentFilter() {
		final IntentFilter tmpResult = new IntentFilter();
		tmpResult.addAction(ACTION_GATT_CONNECTED);
		tmpResult.addAction(ACTION_GATT_DISCONNECTED);
		tmpResult.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		tmpResult.addAction(ACTION_DATA_AVAILABLE);
		tmpResult.addAction(ACTION_RSSI_AVAILABLE);
		tmpResult.addAction(ACTION_WRITE_FINISHED);
		return tmpResult;
	}

	/**
	 * Prints details of all Bluetooth Gatt Services.
	 */
	private void printServices() {
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			FileLogger.warningFormat(TAG, "printServices() - BluetoothAdapter not initialized");
			return;
		}
		// Before discovery the list is empty and nothing is printed.
		List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
		for (BluetoothGattService eachService : gattServices) {
			ServiceIdentifier tmpServiceID = ServiceIdentifier.fromUuid(eachService.getUuid());
			FileLogger.debugFormat(
					TAG,
					String.format("printServices() - Service UUID=%s, Description=%s", eachService.getUuid()
							.toString(), tmpServiceID.getDescription()));
			List<BluetoothGattCharacteristic> gattCharacteristics = eachService.getCharacteristics();
			for (BluetoothGattCharacteristic eachCharacteristic : gattCharacteristics) {
				CharacteristicIdentifier tmpId = CharacteristicIdentifier.fromUuid(eachCharacteristic.getUuid());
				FileLogger.debugFormat(
						TAG,
						String.format("printServices() - Characteristic UUID=%s, Description=%s", eachCharacteristic
								.getUuid().toString(), tmpId.getDescription()));
			}
		}
	}

	/**
	 * Starts the BLE service helper for the current device.
	 */
	private void startServiceHelper() {
		FileLogger.debugFormat(TAG, "startBleServiceHelper() - ");
		// A previous helper is disconnected before it is replaced, so only one runs per service
		// instance.
		if (bleServiceHelper != null) {
			bleServiceHelper.disconnect();
		}
		bleServiceHelper = new BleServiceHelper(this, deviceAddress);
		bleServiceHelper.startForegroundMode(this);
	}

	private void broadcastAction(final String aBroadcastAction) {
		final Intent tmpIntent = new Intent(aBroadcastAction);
		sendBroadcast(tmpIntent);
	}

	private void broadcastRssi(final String aBroadcastAction, int aRssi) {
		final Intent tmpIntent = new Intent(aBroadcastAction);
		tmpIntent.putExtra(EXTRA_ACTION_RSSI, aRssi);
		sendBroadcast(tmpIntent);
	}

	private void broadcastCharacteristic(final String aBroadcastAction, final BluetoothGattCharacteristic aCharacteristic) {
		final UUID tmpUUID = aCharacteristic.getUuid();
		byte[] data = aCharacteristic.getValue();
		final Intent tmpIntent = new Intent(aBroadcastAction);
		// Data and UUID are copied into the intent at callback time, so receivers get the value as
		// it was then.
		tmpIntent.putExtra(EXTRA_CHARACTERISTIC_DATA, data);
		tmpIntent.putExtra(EXTRA_CHARACTERISTIC_UUID, tmpUUID);
		sendBroadcast(tmpIntent);
	}

	/**
	 * Throws IllegalStateException; every caller in this class catches it and abandons the
	 * request.
	 */
	private void checkState(BluetoothGattCharacteristic aCharacteristic) {
		if (aCharacteristic == null) {
			FileLogger.errorFormat(TAG, "checkState() - Characteristic may not be null");
			throw new IllegalStateException("Characteristic may not be null");
		}
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			FileLogger.warningFormat(TAG, "checkState() - BluetoothAdapter not initialized");
			throw new IllegalStateException("BluetoothAdapter not initialized");
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		FileLogger.debugFormat(TAG, "close() - ");
		// deviceAddress is cleared before disconnecting so a pending reconnect or an adapter
		// STATE_ON event finds no address and does nothing.
		notifications.clear();
		deviceAddress = null;
		disconnect();
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param aServiceAddress The device address of the destination device.
	 * @param anAutoConnect Not used; the connection is always requested with auto connect.
	 * @return Return true if the connection is initiated successfully. The connection result is
	 *         reported asynchronously through the {@code BluetoothGattCallback#
	 * onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public boolean connect(String aServiceAddress, boolean anAutoConnect, boolean aRefreshDeviceCache) {
		if (bluetoothAdapter == null || aServiceAddress == null) {
			FileLogger.warningFormat(TAG,
					"connect() - BluetoothAdapter not initialized or unspecified Bluetooth device.");
			return false;
		}
		BluetoothDevice tmpDevice = bluetoothAdapter.getRemoteDevice(aServiceAddress);
		return connectDevice(tmpDevice, true, aRefreshDeviceCache);
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the {@code BluetoothGattCallback#
	 * onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	protected void disconnect() {
		FileLogger.debugFormat(TAG, "disconnect() - ");
		disconnectServiceHelper();
		discoveryDelay = 500;
		stopRssiTask();
		connectionState = ConnectionState.STATE_DISCONNECTED;
		// Helper, RSSI task and state are reset even without a gatt; the consumer is cancelled
		// only when a gatt exists.
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			FileLogger.warningFormat(TAG, "close() - BluetoothAdapter not initialized");
			return;
		}
		if (consumer != null) {
			consumer.cancel();
		}
		bluetoothGatt.disconnect();
		// close() after disconnect() releases the gatt; nulling it makes later calls fail their
		// null checks instead of using a closed object.
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	protected void disconnectServiceHelper() {
		FileLogger.debugFormat(TAG, "disconnectBleServiceHelper() - ");
		if (bleServiceHelper != null) {
			bleServiceHelper.disconnect();
		}
		else {
			FileLogger.debugFormat(TAG, "disconnectBleServiceHelper() - not found");
		}
	}

	/**
	 * Retrieves a characteristic of a given service.
	 *
	 * @param aService A {@link BluetoothGattService} object.
	 * @param anInpCharacteristic The characteristic to be looked for.
	 * @return The requested {@link BluetoothGattCharacteristic} or null if not found.
	 */
	public BluetoothGattCharacteristic getCharacteristic(BluetoothGattService aService, CharacteristicIdentifier anInpCharacteristic) {
		if (aService == null) {
			FileLogger.errorFormat(TAG, String.format("getCharacteristic() - Service may not be null. inpCharacteristic=%s", anInpCharacteristic.getDescription()));
			return null;
		}
		if (anInpCharacteristic == null) {
			FileLogger.errorFormat(TAG, "getCharacteristic() - CharacteristicIdentifier may not be null");
			return null;
		}
		FileLogger.verbose(TAG, String.format("getCharacteristic() - inpCharacteristic=%s", anInpCharacteristic.getDescription()));
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			FileLogger.warningFormat(TAG, "getCharacteristic() - BluetoothAdapter not initialized");
			return null;
		}
		BluetoothGattCharacteristic tmpResult = aService.getCharacteristic(anInpCharacteristic.getUuid());
		if (tmpResult == null) {
			FileLogger.warningFormat(TAG, "getCharacteristic() - no characteristic found for CharacteristicID=" + anInpCharacteristic.getDescription());
			if(FileLogger.isVerboseEnabled()) {
				printServices();
			}
		}
		return tmpResult;
	}

	public BluetoothGattCharacteristic getCharacteristicById(ServiceIdentifier anInpService, CharacteristicIdentifier anInpCharacteristic) {
		BluetoothGattService tmpService = getService(anInpService);
		return getCharacteristic(tmpService, anInpCharacteristic);
	}

	/**
	 * @return the connectionState
	 */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * @return the deviceAddress
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}

	/**
	 * Retrieve a given GATT service.
	 *
	 * @param aService The GATT service to be looked for.
	 * @return The requested GATT service or null if not found.
	 */
	public BluetoothGattService getService(ServiceIdentifier aService) {
		if (aService == null) {
			FileLogger.errorFormat(TAG, "getService() - ServiceID may not be null");
			return null;
		}
		if (bluetoothAdapter == null || bluetoothGatt == null) {
			FileLogger.warningFormat(TAG, "getService() - BluetoothAdapter not initialized");
			return null;
		}
		BluetoothGattService tmpResult = bluetoothGatt.getService(aService.getUuid());
		if (tmpResult == null) {
			FileLogger.warningFormat(TAG, String.format("getService() - Service not found for identifier=%s", aService.getDescription()));
			if(FileLogger.isVerboseEnabled()) {
				printServices();
			}
		}
		return tmpResult;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				FileLogger.errorFormat(TAG, "initialize() - Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			FileLogger.errorFormat(TAG, "initialize() - Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
	 * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth
	 * .BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 *
	 * @param anInpService The service of the characteristic.
	 * @param anCharacteristicId The characteristic to read from.
	 */
	public void readCharacteristic(ServiceIdentifier anInpService, CharacteristicIdentifier anCharacteristicId) {
		BluetoothGattCharacteristic aCharacteristic = getCharacteristicById(anInpService, anCharacteristicId);
		FileLogger.verbose(TAG, String.format("readCharacteristic() - CharacteristicID=%s", anCharacteristicId.getDescription()));
		// A missing characteristic or gatt drops the read after checkState has logged it; the
		// caller is not told.
		try {
			checkState(aCharacteristic);
		}
		catch (IllegalStateException e) {
			return;
		}
		try {
			commandQueue.put(new ReadCharacteristicOperation(this, bluetoothGatt, aCharacteristic, anCharacteristicId.getDescription()));
		}
		catch (InterruptedException e) {
			FileLogger.error(TAG, "", e);
		}
	}

	/**
	 * Reading the RSSI for a connected remote device.
	 * <p>
	 * The read result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onReadRemoteRssi(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void readRssi() {
		FileLogger.verbose(TAG, "readRssi() - ");
		// Without a gatt the RSSI request is dropped; otherwise it waits in the queue like any
		// other operation.
		if (bluetoothGatt != null) {
			try {
				commandQueue.put(new ReadRssiOperation(bluetoothGatt, "ReadRssi"));
			}
			catch (InterruptedException e) {
				FileLogger.error(TAG, "", e);
			}
		}
	}

	/**
	 * Clears the internal cache and forcing a refresh of the services from the remote device.
	 */
	public boolean refreshDeviceCache() {
		boolean result = false;
		try {
			BluetoothGatt gatt = bluetoothGatt;
			// refresh is not part of the public BluetoothGatt API, so it is looked up by
			// reflection. A missing method or a null gatt lands in the catch and the result is
			// false.
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				final int MAX_ATTEMPTS = 5;
				// Up to 5 attempts, each failure followed by a 50 ms sleep, so up to 250 ms of
				// blocking when every attempt fails.
				for (int i = 0; i < MAX_ATTEMPTS; i++) {
					result = (Boolean) refreshMethod.invoke(gatt);
					FileLogger.debugFormat(TAG, "refreshDeviceCache() - result=" + result);
					if (result) {
						break;
					}
					SystemClock.sleep(50);
				}
			}
		}
		catch (Exception e) {
			FileLogger.error(TAG, "refreshDeviceCache() - An exception occured while refreshing device", e);
		}
		return result;
	}

	public void setBusy() {
		FileLogger.verbose(TAG, "setBusy() - ");
		busy = true;
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param aService Service of the characteristic.
	 * @param aDescriptor Descriptor used for the notification.
	 * @param anInpCharacteristic Characteristic to act on.
	 * @param enabled If true, enable notification. False otherwise.
	 */
	public boolean setCharacteristicNotification(ServiceIdentifier aService, CharacteristicIdentifier aDescriptor,
			CharacteristicIdentifier anInpCharacteristic, boolean enabled) {
		BluetoothGattCharacteristic tmpCharacteristic = getCharacteristicById(aService, anInpCharacteristic);
		FileLogger.verbose(TAG, String.format("setCharacteristicNotification() - CharacteristicID=%s, enable=%s",
				anInpCharacteristic.getDescription(), enabled));
		// Returns false for an unknown characteristic before checkState runs, so nothing is
		// enqueued.
		if (tmpCharacteristic == null) {
			return false;
		}
		try {
			checkState(tmpCharacteristic);
		}
		catch (IllegalStateException e) {
			return false;
		}
		BluetoothGattDescriptor descriptor = tmpCharacteristic.getDescriptor(aDescriptor.getUuid());
		if (descriptor == null) {
			return false;
		}
		if (enabled && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			FileLogger.debugFormat(TAG,
					String.format("setCharacteristicNotification() - Notification for CharacteristicID %s is already enabled", anInpCharacteristic.getDescription()));
			return false;
		}
		else if (!enabled && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
			FileLogger.debugFormat(TAG,
					String.format("setCharacteristicNotification() - Notification for CharacteristicID %s is already disabled", anInpCharacteristic.getDescription()));
			return false;
		}
		// Notifications go through the same queue as reads and writes, so the descriptor write
		// cannot overlap another GATT operation.
		try {
			SetNotificationOperation tmpNotification = new SetNotificationOperation(this, bluetoothGatt, tmpCharacteristic, anInpCharacteristic.getDescription(),
					aDescriptor.getUuid(), enabled);
			commandQueue.put(tmpNotification);
			return true;
		}
		catch (InterruptedException e) {
			FileLogger.error(TAG, "", e);
			return false;
		}
	}

	/**
	 * Enable or disable all registered notifications.
	 *
	 * @param aEnable If true, enable notification. False otherwise.
	 */
	public void setNotifications(boolean aEnable) {
		FileLogger.debugFormat(TAG, String.format("setNotifications() - %s %d notifications", aEnable ? "enabling" : "disabling", notifications.size()));
		// Each registered request is enqueued on its own; return values are ignored, so
		// already-set or missing characteristics are skipped silently.
		for (NotificationRequest eachRequest : notifications) {
			setCharacteristicNotification(eachRequest.serviceId, eachRequest.descriptorId, eachRequest.characteristicId, aEnable);
		}
	}

	/**
	 * Called before a device scan: stops the RSSI polling, whose reads would compete with the scan
	 * for the radio.
	 */
	public void prepareForScan() {
		FileLogger.debugFormat(TAG, "prepareForScan() - ");
		stopRssiTask();
	}

	public void stopRssiTask() {
		FileLogger.debugFormat(TAG, "stopRssiTask() - ");
		if (rssiExecutor != null) {
			rssiExecutor.shutdown();
			rssiExecutor = null;
		}
	}

	/**
	 * This class is required in order to bind this service to an activity using
	 * {@code Context#bindService}.
	 */
	public class LocalBinder extends Binder {

		/**
		 * Every bind returns this same service instance.
		 */
		public BluetoothLEService getService() {
			FileLogger.debugFormat(TAG, "LocalBinder.getService()");
			return BluetoothLEService.this;
		}
	}

	/**
	 * Waits until the service is no longer busy, for at most 50 attempts.
	 */
	public void awaitNotBusy(String aTaskName, String anIdentifier) {
		if (!busy) {
			FileLogger.verbose(TAG, String.format("%s - already not busy for characteristic %s", aTaskName, anIdentifier));
			return;
		}
		int tmpAttempts = 0;
		// The post-increment allows exactly 50 sleeps (attempts 0 to 49) before the loop ends.
		while (busy && tmpAttempts++ < 50) {
			FileLogger.verbose(TAG, String.format("%s - awaiting not busy for characteristic %s", aTaskName, anIdentifier));
			SystemClock.sleep(commandDelayMs);
		}
		if (busy) {
			FileLogger.warningFormat(TAG, String.format("%s - still busy for characteristic %s", aTaskName, anIdentifier));
		}
		else {
			FileLogger.verbose(TAG, String.format("%s - not busy any more for characteristic %s", aTaskName, anIdentifier));
		}
	}

	/**
	 * Writes a given characteristic and its values to the associated remote device.
	 */
	public void writeCharacteristic(ServiceIdentifier anInpService, CharacteristicIdentifier anInpCharacteristic, byte[] aValue) {
		BluetoothGattCharacteristic aCharacteristic = getCharacteristicById(anInpService, anInpCharacteristic);
		FileLogger.verbose(TAG, String.format("writeCharacteristic() - CharacteristicID=%s", anInpCharacteristic.getDescription()));
		try {
			checkState(aCharacteristic);
		}
		catch (IllegalStateException e) {
			return;
		}
		if(anInpCharacteristic == CharacteristicIdentifier.LOGENTRY && aValue[0] == 0x01) {
			// The Exception is never thrown; it is only passed to the logger so the log records
			// the stack of whoever wrote this value.
			FileLogger.error(TAG, "writeCharacteristic() - SOC will be set to 100%. Data=" + AppUtils.toHexString(aValue), new Exception("setting SOC to 100%"));
		}

		// The value is stored on the characteristic object now and sent when the consumer reaches
		// the queued operation.
		aCharacteristic.setValue(aValue);
		try {
			commandQueue.put(new WriteCharacteristicOperation(this, bluetoothGatt, aCharacteristic, anInpCharacteristic.getDescription()));
		}
		catch (InterruptedException e) {
			FileLogger.error(TAG, "", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		FileLogger.debugFormat(TAG, "onBind() - ");
		return binder;
	}

	/**
	 * Method invoked after the service is created.
	 */
	@Override
	public void onCreate() {
		FileLogger.debugFormat(TAG, "onCreate() - ");
		// Register the state broacast receiver.
		registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		receiverRegistered = true;
		// The handler uses the looper of the thread running onCreate, so the delayed discovery and
		// reconnect tasks run there.
		handler = new Handler(Looper.myLooper());
		super.onCreate();
	}

	/**
	 * Method invoked after the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		FileLogger.debugFormat(TAG, "onDestroy() - ");
		// The helper is closed and nulled before close(), so disconnectServiceHelper inside
		// close finds none and only logs.
		if (bleServiceHelper != null) {
			bleServiceHelper.close();
			bleServiceHelper = null;
		}
		close();
		// The flag guards against unregistering twice, since onTaskRemoved and onDestroy both run
		// this teardown and a second unregisterReceiver would throw.
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		FileLogger.debugFormat(TAG, "onStartCommand() - ");
		// Not recreated by the system after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		FileLogger.debugFormat(TAG, "onTaskRemoved() - ");
		if (bleServiceHelper != null) {
			bleServiceHelper.close();
			bleServiceHelper = null;
		}
		close();
		if (receiverRegistered) {
			unregisterReceiver(stateReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		FileLogger.debugFormat(TAG, "onUnbind() - ");
		return super.onUnbind(intent);
	}

	private final class Consumer extends Thread {

		private boolean running;

		public Consumer() {
			super();
		}

		/**
		 * Clearing the queue drops pending operations, and clearing busy releases a consumer still
		 * inside awaitNotBusy.
		 */
		public void cancel() {
			FileLogger.debugFormat(TAG + ".Consumer", "cancel() - ");
			running = false;
			commandQueue.clear();
			busy = false;
			interrupt();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			FileLogger.verbose(TAG + ".Consumer", "run() - ");
			running = true;
			while (running) {
				try {
					FileLogger.verbose(TAG + ".Consumer", "run() - take next Command and execute");
					// take() blocks while the queue is empty, so operations run strictly one at a
					// time, in the order they were put.
					Operation tmpCommand = commandQueue.take();
					// Set busy before execute(): a callback that arrives quickly clears the flag,
					// and setting it afterwards would overwrite that clear and make awaitNotBusy
					// wait until it times out.
					setBusy();
					tmpCommand.execute();
					// Waits at most 50 polls of commandDelayMs each; at 30 ms that is about 1.5 s.
					// After that the next operation runs even if no callback arrived.
					awaitNotBusy(tmpCommand.getName(), tmpCommand.getIdentifier());
					// The fixed gap after each operation is also commandDelayMs, so a prompt
					// callback still costs at least 30 ms per command.
					SystemClock.sleep(commandDelayMs);
				}
				catch (InterruptedException e) {
					FileLogger.debug(TAG + ".Consumer", "", e);
				}
			}
			FileLogger.verbose(TAG + ".Consumer", "run() - finished");
		}
	}

	static class NotificationRequest {

		ServiceIdentifier serviceId;
		CharacteristicIdentifier descriptorId;
		CharacteristicIdentifier characteristicId;
	}

	/*
	 * Registers a notification request for the specified characteristic
	 */
	public void addNotification(ServiceIdentifier anInpService, CharacteristicIdentifier anInpDescriptor,
			CharacteristicIdentifier anCharacteristicId, boolean enabled) {
		// Only records the request; it is applied at the next successful service discovery via
		// setNotifications(true). Duplicates are not filtered.
		FileLogger.debugFormat(TAG, String.format("addNotification() - Service=%s, Characteristic=%s", anInpService.name(), anCharacteristicId.name()));
		NotificationRequest tmpRequest = new NotificationRequest();
		tmpRequest.serviceId = anInpService;
		tmpRequest.descriptorId = anInpDescriptor;
		tmpRequest.characteristicId = anCharacteristicId;
		notifications.add(tmpRequest);
	}

	/*
	 * Remove all notifications
	 */
	public void clearNotifications() {
		FileLogger.debugFormat(TAG, "clearNotifications() - ");
		notifications.clear();
	}
}
