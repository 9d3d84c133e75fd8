package app.ui2;

import android.app.Activity;

import app.bluetooth.scan.BaseDeviceAdapter;

/**
 * The device list adapter of the scan screen; the rows come from BaseDeviceAdapter.
 */
public class ActivityDelegate extends BaseDeviceAdapter {

    public ActivityDelegate(Activity act) {
        super(act);
    }
}
