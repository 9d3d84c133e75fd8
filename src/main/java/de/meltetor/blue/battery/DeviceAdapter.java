/*
 * List adapter for the scan screen that adds nothing to BaseDeviceAdapter and only hands it the
 * activity.
 */
package de.meltetor.blue.battery;

import android.app.Activity;

import app.bluetooth.scan.BaseDeviceAdapter;

/**
 * The device list adapter of the scan screen; the rows come from BaseDeviceAdapter.
 */
public class DeviceAdapter extends BaseDeviceAdapter {

    public DeviceAdapter(Activity act) {
        super(act);
    }
}
