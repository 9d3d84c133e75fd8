/*
 * Lists nearby Bluetooth LE devices, or searches for a single address, and hands the result back
 * to the caller as an activity result. onResume picks the mode: with an address extra it shows a
 * blocking dialog and runs startScanForAddress; otherwise it builds the list and calls
 * restartScan, which loads cached devices before the live scan. Both modes share the scanning
 * flag, the Handler timer and the current ScanCallback. The start methods set these, and stopScan
 * clears the flag and the timer. Scan results are sorted by their advertised service UUIDs into
 * online or upgrade entries of the subclass's adapter, with adapter updates posted through
 * runOnUiThread.
 */
package app.bluetooth.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.LayoutIds;
import app.base.MenuIds;
import app.base.ScanRecord;
import app.base.StringRes;
import app.base.ViewIds;
import app.database.CacheDatabase;
import app.logging.FileLogger;

import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.ServiceIdentifier;

public abstract class BaseDeviceScanActivity extends AppCompatActivity
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "BaseDeviceScanActivity";

    protected RecyclerView recyclerView;
    protected BaseDeviceAdapter deviceAdapter;
    private SwipeRefreshLayout refreshLayout;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Carries only the scan-end timers posted by the two start methods, so stopScan can remove
     * everything queued on it at once.
     */
    private Handler handler;
    protected SharedPreferences preferences;
    /**
     * Gate for all scan state: callbacks drop results while false, both start methods do nothing
     * while true, and stopScan does nothing while false.
     */
    protected boolean scanning;
    /**
     * The callback of the current scan. stopScan hands this same object to the scanner, and it is
     * replaced only when a new scan passes the scanning check.
     */
    protected ScanCallback scanCallback;
    /**
     * Cached by getLeScanner after the first non-null lookup.
     */
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * Address taken from the launching intent on each onResume. When set, the activity runs in
     * search mode and the menu hides its scan and stop items.
     */
    private String searchAddress;

    /**
     * Runs on the UI thread because the adapter is changed here; every cached device is added
     * before deviceAdapter.notifyDataSetChanged() is called.
     */
    protected void addOfflineDevices() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "addOfflineDevices() - ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "addOfflineDevices() - run()");
                for (DeviceInfo tmpDevice : CacheDatabase.getInstance().getDevices()) {
                    deviceAdapter.addOfflineDevice(tmpDevice);
                }
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the intent that the open menu item starts, with this activity passed in.
     */
    protected abstract Intent createIntent(Activity activity);

    /**
     * Called on each list-mode onResume, so every resume binds a fresh adapter to the list.
     */
    protected abstract BaseDeviceAdapter createDeviceAdapter();

    /**
     * Order matters: the list is cleared, cached devices are re-added, then the live scan starts.
     * If a scan is already running, startScan returns early, so only the list is reloaded and the
     * earlier timer still ends the scan.
     */
    protected void restartScan() {
        refreshLayout.setRefreshing(true);
        deviceAdapter.clear();
        addOfflineDevices();
        startScan();
    }

    /**
     * Sorts each result into the adapter. A result advertising the BB or BS service UUID becomes
     * an online device if it carries broadcast bytes or a name, and an upgrade device otherwise.
     * Without those UUIDs, only names starting with BASIC# are added, as upgrade devices, and all
     * other results are ignored.
     */
    protected ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Results can still arrive after stopScan; they are dropped here.
                if (!scanning) {
                    return;
                }
                final BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                byte[] scanRecordBytes = result.getScanRecord().getBytes();
                // Stays null below Android O, where ScanResult has no connectable flag, and
                // ScanRecord receives the null as is.
                Boolean isConnectable = null;
                FileLogger.verbose(BaseDeviceScanActivity.TAG,
                        String.format("onScanResult() - Build.VERSION.SDK_INT: %d", Build.VERSION.SDK_INT));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isConnectable = result.isConnectable();
                    FileLogger.verbose(BaseDeviceScanActivity.TAG,
                            String.format("onScanResult() - legacy: %b", result.isLegacy()));
                }
                FileLogger.verbose(BaseDeviceScanActivity.TAG,
                        String.format("onScanResult() - connectable: %b", isConnectable));
                String deviceAddress = device.getAddress();
                ScanRecord scanRecord =
                        new ScanRecord(scanRecordBytes, rssi, isConnectable);
                FileLogger.verbose(BaseDeviceScanActivity.TAG,
                        String.format("onScanResult() - Address=%s; tmpScanRecord=%s",
                                deviceAddress, scanRecord));
                String deviceName = scanRecord.getDeviceName();
                // Either service UUID is enough; the UUID list is read once per UUID.
                boolean isRightServiceListValid =
                        scanRecord.getServiceUuids()
                                .contains(ServiceIdentifier.SERVICE_BB.getUuid())
                                || scanRecord.getServiceUuids()
                                .contains(ServiceIdentifier.SERVICE_BS.getUuid());
                if (!isRightServiceListValid) {
                    if (deviceName != null && deviceName.startsWith("BASIC#")) {
                        FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                                String.format("onScanResult() - device with name %s found, which needs update", deviceName));
                        // we found a device to upgrade
                        runOnUiThread(new Runnable() {
                            public void run() {
                                deviceAdapter.addUpgradeDevice(device);
                            }
                        });
                    }
                    return;
                }
                // valid device found
                FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                        "onScanResult() - device with BB or BS service found");
                // Example: a record with the BB UUID and a name but no broadcast bytes still
                // becomes an online device; only a record that lacks both is added for upgrade.
                if (scanRecord.getBroadcastBytes() != null || deviceName != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            deviceAdapter.addOnlineDevice(device, scanRecord);
                        }
                    });
                } else {
                    FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                            "onScanResult() - scan record contains no broadcast and no device name");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            deviceAdapter.addUpgradeDevice(device);
                        }
                    });
                }
            }
        };
    }

    private BluetoothLEService getBluetoothService() {
        return BaseApplication.getBluetoothService();
    }

    /**
     * Search-mode callback. It ignores results without the BB or BS service. On the first result
     * whose address matches, it ends the scan and returns a BleDevice with RESULT_OK, loading
     * cached details when CacheDatabase has the address.
     */
    protected ScanCallback createAddressScanCallback(final String address) {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (!scanning) {
                    return;
                }
                final BluetoothDevice device = result.getDevice();
                String tmpAddress = device.getAddress();
                // Connectable is passed as null here on every API level.
                ScanRecord scanRecord =
                        new ScanRecord(result.getScanRecord().getBytes(), result.getRssi(), null);
                FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                        String.format("onScanResult() - Address=%s; tmpScanRecord=%s",
                                tmpAddress, scanRecord));
                boolean isRightServiceListValid =
                        scanRecord.getServiceUuids()
                                .contains(ServiceIdentifier.SERVICE_BB.getUuid())
                                || scanRecord.getServiceUuids()
                                .contains(ServiceIdentifier.SERVICE_BS.getUuid());
                if (!isRightServiceListValid) {
                    return;
                }
                FileLogger.debugFormat(
                        BaseDeviceScanActivity.TAG,
                        "onScanResult() - device with BB or BS service found");
                // Exact, case-sensitive match. stopScan below clears scanning first, so results
                // already queued are dropped instead of finishing again.
                if (tmpAddress.equals(address)) {
                    FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                            "onScanResult() - found searched device with address =" + address);
                    // Stop scanning
                    stopScan();
                    // Uses the display name stored under DEVICE_ADDRESS_ plus the address, or the
                    // address itself when none is stored.
                    String name = preferences.getString("DEVICE_ADDRESS_" + tmpAddress, tmpAddress);
                    FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                            String.format("onScanResult() - from sharedPrefs: address=%s, name=%s",
                                    tmpAddress, name));
                    // The launching intent is reused as the result, so its extras, including the
                    // search address, go back with the device.
                    final Intent intent = getIntent();
                    BleDevice returnDevice = new BleDevice(device, name, scanRecord);
                    DeviceInfo foundDeviceInfo = CacheDatabase.getInstance().getDevice(tmpAddress);
                    if (foundDeviceInfo != null) {
                        returnDevice.loadDeviceInfo(foundDeviceInfo);
                    }
                    intent.putExtra("org.example.bblib.DEVICE", returnDevice);
                    BaseDeviceScanActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }

        };
    }

    /**
     * Looked up lazily. While the adapter returns null, each call asks again; once a scanner is
     * returned, it is kept for the activity's lifetime.
     */
    protected BluetoothLeScanner getLeScanner() {
        if (bluetoothLeScanner == null) {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        return bluetoothLeScanner;
    }

    /**
     * Starts the list-mode scan and does nothing while a scan is already running. The timer ends
     * the scan, then resets the spinner and menu through onScanStopped.
     */
    protected void startScan() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "startScan() - ");
        if (scanning) {
            FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "startScan() - already scanning. Doing nothing");
            return;
        }
        // prepareForScan runs only when the application holds a Bluetooth service.
        if (getBluetoothService() != null) {
            getBluetoothService().prepareForScan();
        }
        // The preference is in seconds: the default 10 gives 10000 ms, and a stored 30 gives 30000
        // ms.
        int scanTimeMS =
                preferences.getInt("pref_key_scanTime2", 10) * 1000;
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                "startScan() - scan time=" + scanTimeMS);
        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A manual stop removes this runnable, so it only ends the scan that posted it.
                BaseDeviceScanActivity.this.stopScan();
                BaseDeviceScanActivity.this.onScanStopped();
            }
        }, scanTimeMS);

        scanning = true;
        scanCallback = createScanCallback();
        // With Bluetooth off there is no scanner: the list shows the cached devices until the
        // timer ends the scan.
        if (getLeScanner() != null) {
            getLeScanner().startScan(scanCallback);
        }
        // Ensures Options Menu is updated
        invalidateOptionsMenu();
    }

    /**
     * Search-mode scan. It shows a dialog that back and outside touches do not dismiss, and it
     * ends on a match in createAddressScanCallback, on the cancel button, or when the timer runs
     * out. The last two return RESULT_CANCELED through returnDeviceResult.
     */
    protected void startScanForAddress(final String address) {
        if (scanning) {
            return;
        }

        if (getBluetoothService() != null) {
            getBluetoothService().prepareForScan();
        }
        int scanTimeMS =
                preferences.getInt("pref_key_scanTime2", 10) * 1000;
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                "KEY_SCAN_TIME=" + scanTimeMS);
        // Same name lookup as the match path, so the dialog and a cancelled result show the stored
        // name or the bare address.
        final String name = preferences.getString("DEVICE_ADDRESS_" + address, address);
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                String.format("startScan() - from sharedPrefs: address=%s, name=%s", address, name));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(StringRes.searchingForDevice, name));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopScan();
                returnDeviceResult(address, name);
            }
        });
        // Kept in a field so onPause can dismiss it and onResume can show it again.
        scanDialog = dialogBuilder.show();

        // Stops scanning after a pre-defined scan period.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseDeviceScanActivity.this.stopScan();
                // Unlike the list-mode timer, this one finishes the activity instead of calling
                // onScanStopped.
                returnDeviceResult(address, name);
            }
        }, scanTimeMS);

        scanning = true;
        scanCallback = createAddressScanCallback(address);
        if (getLeScanner() != null) {
            getLeScanner().startScan(scanCallback);
        }
    }

    /**
     * Clearing the flag first makes both callbacks drop results that arrive after this call, and
     * makes any further call a no-op until a new scan starts.
     */
    protected void stopScan() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "stopScan() - ");
        if (!scanning) {
            FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "stopScan() - not scanning. Doing nothing");
            return;
        }
        scanning = false;
        // The timer of this scan is dropped, so it cannot end a scan started later.
        handler.removeCallbacksAndMessages(null);
        // Errors from the scanner are logged, not thrown, so onDestroy, the dialog button and the
        // timer paths carry on after a failed stop.
        try {
            getLeScanner().stopScan(scanCallback);
            FileLogger.debugFormat(BaseDeviceScanActivity.TAG,
                    "stopScan() - scan stopped");
        } catch (Exception e) {
            FileLogger.error(BaseDeviceScanActivity.TAG,
                    "stopScan() - caught: ", e);
        }
    }

    /**
     * Resets the swipe spinner and the menu after a list-mode scan. The toast appears only while
     * the list is on screen.
     */
    private void onScanStopped() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "afterStopLeScan() - ");
        refreshLayout.setRefreshing(false);
        if (listVisible) {
            Toast.makeText(this, StringRes.scanFinished, Toast.LENGTH_SHORT).show();
        }
        // Ensures Options Menu is updated
        invalidateOptionsMenu();
    }

    /**
     * Returns RESULT_CANCELED. A BleDevice built from cached details is attached only when
     * CacheDatabase knows the address, so the caller can receive a cancel with no device extra.
     */
    private void returnDeviceResult(final String address, final String name) {
        final Intent intent = getIntent();
        DeviceInfo foundDeviceInfo = CacheDatabase.getInstance().getDevice(address);
        if (foundDeviceInfo != null) {
            intent.putExtra("org.example.bblib.DEVICE", new BleDevice(address, name, foundDeviceInfo));
        }
        BaseDeviceScanActivity.this.setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * True only while the list layout is on screen; onPause clears it and list-mode onResume sets
     * it.
     */
    private boolean listVisible = false;
    private AlertDialog scanDialog;

    @Override
    public void onBackPressed() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "onBackPressed() - ");
        // The launching intent goes back unchanged with RESULT_OK, so backing out of list mode
        // returns no device extra.
        BaseDeviceScanActivity.this.setResult(Activity.RESULT_OK, getIntent());
        finish();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Bound to the looper of the thread running onCreate, so the scan timers run on that
        // thread.
        handler = new Handler(Looper.myLooper());

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, StringRes.bluetoothNotSupported, Toast.LENGTH_SHORT).show();
            // finish() only asks for the activity to end; the rest of onCreate still runs.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.scanMenu, menu);
        // Search mode shows neither the scan nor the stop item, whatever the scan state.
        if (searchAddress != null) {
            menu.findItem(ViewIds.scanMenuItem).setVisible(false);
            menu.findItem(ViewIds.stopMenuItem).setVisible(false);
            return true;
        }
        // Shows scan while idle and stop while scanning. The start and end paths call
        // invalidateOptionsMenu so this runs again.
        if (scanning) {
            menu.findItem(ViewIds.scanMenuItem).setVisible(false);
            menu.findItem(ViewIds.stopMenuItem).setVisible(true);
        } else {
            menu.findItem(ViewIds.scanMenuItem).setVisible(true);
            menu.findItem(ViewIds.stopMenuItem).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "onDestroy() - ");
        // Ends any running scan and its timer, so no result or delayed stop reaches a destroyed
        // activity.
        this.stopScan();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "onPause() - ");
        // Cleared here so a timer that fires while paused shows no toast.
        listVisible = false;
        if (scanDialog != null) {
            scanDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        FileLogger.debugFormat(BaseDeviceScanActivity.TAG, "onResume() - ");
        super.onResume();
        if (scanDialog != null) {
            scanDialog.show();
        }
        // The extra decides the mode on every resume. In search mode, startScanForAddress returns
        // early if the earlier scan is still running.
        searchAddress = getIntent().getStringExtra("org.example.bblib.scan.DEVICE_ADDRESS");
        if (searchAddress != null) {
            startScanForAddress(searchAddress);
            return;
        }
        listVisible = true;

        // The layout and adapter are rebuilt on each list-mode resume; restartScan then reloads
        // the list and starts a scan if none is running.
        setContentView(LayoutIds.scanLayout);
        setSupportActionBar(findViewById(ViewIds.toolbar));
        getSupportActionBar().setTitle(StringRes.scanTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup RecyclerView
        recyclerView = findViewById(ViewIds.deviceList);
        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        deviceAdapter = createDeviceAdapter();
        recyclerView.setAdapter(deviceAdapter);
        refreshLayout = this.findViewById(ViewIds.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);
        restartScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.scanMenuItem) {
            restartScan();
            return true;
        } else if (id == ViewIds.stopMenuItem) {
            // stopScan removed the timer, so onScanStopped is called here to reset the spinner and
            // the menu.
            stopScan();
            onScanStopped();
            return true;
        } else if (id == ViewIds.openMenuItem) {
            Intent callIntent = createIntent(this);
            this.startActivity(callIntent);
            return true;
        } else if (id == android.R.id.home) {
            // The home arrow follows the back path, returning RESULT_OK.
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // A swipe reloads the list like the scan menu item.
        restartScan();
    }
}
