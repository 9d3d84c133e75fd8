/*
 * Binds the shared online screen to this app's scan, device-settings and general-settings screens
 * by returning their classes from the base-class hooks. When an update is offered, a dialog asks
 * the user first. Confirming sends one reboot command to the connected device over its log-entry
 * characteristic.
 */
package de.meltetor.blue.battery.online;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.base.BaseApplication;
import app.bluetooth.scan.BaseDeviceScanActivity;
import app.logging.FileLogger;
import app.lorretec.online.BaseOnlineActivity;
import app.settings.BaseGeneralSettingsActivity;
import app.solar.Command;
import app.solar.CommandBuilder;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.settings.BaseDeviceSettingsActivity;
import de.meltetor.blue.battery.DeviceScanActivity;
import de.meltetor.blue.battery.R;
import de.meltetor.blue.battery.settings.DeviceSettingsActivity;
import de.meltetor.blue.battery.settings.GeneralSettingsActivity;

/**
 * The launcher: the online screen of this app with its scan and settings screens. An update
 * restarts the device in its update mode; the firmware itself is not transferred here.
 */
public class OnlineActivity extends BaseOnlineActivity {

    @Override
    protected void showUpdateOptions() {
        // Only the non-expert path is offered here: the positive button calls
        // startFirmwareUpdate(false), and the cancel button has no listener, so it just closes the
        // dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_available_title)
                .setMessage(R.string.update_available_message)
                .setPositiveButton(R.string.startUpdate, (dialog, which) -> startFirmwareUpdate(false))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void startFirmwareUpdate(boolean isExpert) {
        FileLogger.debugFormat("OnlineActivity", String.format("startFirmwareUpdate() - isExpert=%s", isExpert));
        // The reconnect task is cancelled before the command is written, because the device leaves
        // its normal mode once it gets the command.
        cancelReconnectTask();
        // The command goes to the service type of the device already connected, so blueDevice must
        // be set or this call throws a NullPointerException.
        getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY,
                CommandBuilder.buildCommand(Command.REBOOT_TO_FIRMWARE_UPGRADE_MODE));
    }

    @Override
    protected BaseApplication getBaseApplication() {
        return (BaseApplication) getApplication();
    }

    @Override
    protected Class<? extends BaseDeviceScanActivity> getScanActivityClass() {
        return DeviceScanActivity.class;
    }

    @Override
    protected Class<? extends BaseDeviceSettingsActivity> getDeviceSettingsActivityClass() {
        return DeviceSettingsActivity.class;
    }

    @Override
    protected Class<? extends BaseGeneralSettingsActivity> getGeneralSettingsActivityClass() {
        return GeneralSettingsActivity.class;
    }

    @Override
    protected boolean prepareSettingsRead() {
        return true;
    }
}
