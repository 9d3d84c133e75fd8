/*
 * Handles taps in the device scan list. A tap stops any running scan, and the device's state then
 * decides the outcome: return the device to the caller, show a toast, or show an update dialog.
 * The base class supplies the list, adapter field and scanning state, while this class supplies
 * the adapter and the settings screen as the intent target.
 */
package de.meltetor.blue.battery;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.base.BleDevice;
import app.bluetooth.scan.BaseDeviceAdapter;
import app.bluetooth.scan.BaseDeviceScanActivity;
import app.logging.AppDialogs;
import app.logging.FileLogger;

import de.meltetor.bblib.DeviceState;
import de.meltetor.blue.battery.settings.GeneralSettingsActivity;

public class DeviceScanActivity extends BaseDeviceScanActivity {

    @Override
    protected Intent createIntent(Activity activity) {
        return new Intent(activity, GeneralSettingsActivity.class);
    }

    @Override
    protected BaseDeviceAdapter createDeviceAdapter() {
        return new DeviceAdapter(this);
    }

    @Override
    public void onClick(View v) {
        // The tapped view's adapter position selects the device, and a null device ends the
        // handling.
        final int position = recyclerView.getChildAdapterPosition(v);
        final BleDevice device = deviceAdapter.getDevice(position);
        if (device == null) return;
        FileLogger.debugFormat("DeviceScanActivity", String.format("onListItemClick() - Device clicked=%s", device));
        if (scanning) {
            stopScan();
        }
        if (device.getState() == DeviceState.Online) {
            // A null connectable flag counts as connectable; only an explicit false shows the
            // toast instead of returning the device.
            if ((device.getConnectable() == null) || device.getConnectable()) {
                final Intent intent = getIntent();
                intent.putExtra("org.example.bblib.DEVICE", device);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(this, R.string.device_already_connected, Toast.LENGTH_LONG).show();
            }
        }
        // Offline devices are returned without the connectable check; Upgrade devices only show a
        // dialog and the activity stays open.
        if (device.getState() == DeviceState.Offline) {
            final Intent intent = getIntent();
            intent.putExtra("org.example.bblib.DEVICE", device);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        if (device.getState() == DeviceState.Upgrade) {
            AppDialogs.showDialogResource(this, R.string.dialog_update_title);
        }
    }

}
