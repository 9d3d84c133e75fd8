/*
 * Hosts the device settings screen. It listens for GATT broadcasts from the shared Bluetooth
 * service, and it requests the settings characteristic in one of two ways: at once if the service
 * is already connected, or after a delayed connect request once services are discovered. The
 * decoded BatterySettings go to the fragment a subclass supplies. An optional relais fragment,
 * opened through a preference, adds relay settings, and saving merges both into one serialized
 * write. The fragment's updated flag and the relais fragment's initializing flag decide whether
 * leaving asks to save first, while reboot and set-to-full go as commands on the LOGENTRY
 * characteristic.
 */
package de.meltetor.bblib.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.ChartSettings;
import app.base.MenuIds;
import app.base.StringRes;
import app.base.ViewIds;
import app.logging.BackupSettingsXml;
import app.logging.FileLogger;
import app.solar.BatterySettings;
import app.solar.Command;
import app.solar.CommandBuilder;
import app.ui.dialog.MaterialDialogBuilder;

import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.DeviceState;

import java.io.File;
import java.util.UUID;

public abstract class BaseDeviceSettingsActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Read from the launching intent in onCreate and used without null checks by every device
     * action and by the menu, so that extra must be present.
     */
    private BleDevice device;
    /**
     * Stays null until the first SETTINGS_BB read from the device has been decoded; getSettings
     * exposes it.
     */
    private BatterySettings settings;
    /**
     * Set in onCreate and used unchecked by save, apply and back handling; only processData guards
     * it, because a read can be answered before it exists.
     */
    private BaseDeviceSettingsFragment settingsFragment;
    /**
     * Set only when onPreferenceStartFragment opens a RelaisSettingsFragment, so it is null until
     * then and every use checks it.
     */
    private RelaisSettingsFragment relaisFragment;

    /**
     * Looked up on each call instead of cached, so callers see whatever service the application
     * holds at that moment; onCreate and its delayed connect check it for null.
     */
    private BluetoothLEService getBluetoothService() { return BaseApplication.getBluetoothService(); }


    /**
     * Active between registration in onCreate and unregistration in onDestroy; connect and
     * disconnect events are only logged.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLEService.ACTION_GATT_CONNECTED.equals(action)) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "onReceive() - action="+ action);
            } else if (BluetoothLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "onReceive() - action="+ action);
            } else if (BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "onReceive() - action="+ action);
                // Reading here covers the case where onCreate had to start a connection first,
                // because the settings read can only follow service discovery. The menu then
                // offers the device actions.
                device.setState(DeviceState.Online);
                invalidateOptionsMenu();
                loadSettingsFromDevice();
            } else if (BluetoothLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                // The extras carry the characteristic UUID and its raw bytes; processData acts
                // only on SETTINGS_BB.
                processData((UUID) intent.getSerializableExtra(BluetoothLEService.EXTRA_CHARACTERISTIC_UUID),
                        intent.getByteArrayExtra(BluetoothLEService.EXTRA_CHARACTERISTIC_DATA));
            }
        }
    };

    /**
     * The file name uses the device address, giving "LorreTec-<address>-DefaultSettings.xml" in
     * the app's external files directory. A null result changes nothing, because applySettings
     * skips null.
     */
    private void loadDefaultSettings() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "loadSettingsFromDefault() - ");
        File settingsFile = new File(getExternalFilesDir(null), String.format("LorreTec-%s-DefaultSettings.xml", device.getAddress()));
        BatterySettings settingsFromFile = BackupSettingsXml.readSettings(settingsFile);
        applySettings(settingsFromFile);
    }

    /**
     * This only requests the read. The value arrives later as ACTION_DATA_AVAILABLE and is handled
     * in processData.
     */
    private void loadSettingsFromDevice() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "loadSettingsFromDevice() - ");
        getBluetoothService().readCharacteristic(device.getServiceType(), CharacteristicIdentifier.SETTINGS_BB);
    }

    private void processData(UUID uuid, byte[] data) {
        // The broadcast UUID is mapped to the identifier enum, and every other characteristic
        // falls to the empty default branch.
        final CharacteristicIdentifier characteristicIdentifier = CharacteristicIdentifier.fromUuid(uuid);
        switch (characteristicIdentifier) {
            case SETTINGS_BB:
                // The raw bytes are decoded by the BatterySettings constructor and stored even
                // when no fragment exists yet to show them.
                settings = new BatterySettings(data);
                FileLogger.debugFormat("BaseDeviceSettingsActivity", String.format("processData() - Settings=%s", settings));
                if (settingsFragment != null)
                    applySettings(settings);
                break;
            default:
                break;
        }

    }

    private void rebootDevice() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "rebootDevice() - ");
        // Older firmware gets no command at all, and onCreateOptionsMenu also hides this item for
        // it.
        if (device.isVersionAtLeast109()) {
            // Commands travel on the LOGENTRY characteristic as bytes built by CommandBuilder, not
            // on the settings characteristic.
            getBluetoothService().writeCharacteristic(device.getServiceType(), CharacteristicIdentifier.LOGENTRY, CommandBuilder.buildCommand(Command.REBOOT_DEVICE));
        }
    }

    private void saveSettingsToDevice() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "saveSettingsToDevice() - ");
        // The main fragment's current values form the base, and relay settings from the relais
        // fragment, if it was opened, are merged in before serializing.
        BatterySettings newSettings = settingsFragment.getSettings();

        if (relaisFragment != null) {
            newSettings.setRelaySettings(relaisFragment.buildSettings());
        }

        FileLogger.debugFormat("BaseDeviceSettingsActivity", String.format("saveSettingsToDevice() - Settings to save: %s", newSettings));
        byte[] bytes = newSettings.serialize();
        getBluetoothService().writeCharacteristic(device.getServiceType(), CharacteristicIdentifier.SETTINGS_BB, bytes);
        // Clearing the flags after the write means a later back press finishes without the exit
        // dialog unless the user edits again.
        settingsFragment.setUpdated(false);
        if (relaisFragment != null) {
            relaisFragment.setInitializing(false);
        }
        // The toast follows the write request; no reply from the device is awaited here.
        Toast.makeText(this, StringRes.settingsSaved, Toast.LENGTH_LONG).show();
    }

    /**
     * Like rebootDevice, this only acts when isVersionAtLeast109 is true.
     */
    private void setBatteryToFull() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "setBatteryToFull() - ");
        if (device.isVersionAtLeast109()) {
            getBluetoothService().writeCharacteristic(device.getServiceType(), CharacteristicIdentifier.LOGENTRY, CommandBuilder.buildCommand(Command.SET_SOC_TO_FULL));
        }
    }

    /**
     * Offers save-then-finish, finish without saving, or cancel, which only closes the dialog and
     * stays on the screen. Both exit paths set RESULT_OK with an empty intent, so the result alone
     * does not show whether settings were saved.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new MaterialDialogBuilder(this);
        builder.setTitle(StringRes.exitTitle);
        builder.setMessage(StringRes.exitMessage);
        // Not cancelable, so the user must pick one of the three buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(StringRes.exitWithSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "showExitDialog() - exit with save");
                saveSettingsToDevice();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });
        builder.setNegativeButton(StringRes.exitWithoutSave, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "showExitDialog() - exit without save");
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });
        builder.setNeutralButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                FileLogger.debugFormat("BaseDeviceSettingsActivity", "showExitDialog() - cancel");
                // Nothing to do
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The returned fragment receives the launching intent's extras as its arguments in onCreate.
     */
    protected abstract BaseDeviceSettingsFragment createSettingsFragment();

    /**
     * Settings loaded from the default file are applied to the fragments but not stored here, so
     * this still returns the last device read, or null.
     */
    public BatterySettings getSettings() {
        return settings;
    }

    /**
     * Clears the updated and initializing flags after filling the fragments, so freshly loaded
     * values do not count as unsaved edits; null input changes nothing.
     */
    protected void applySettings(BatterySettings settings) {
        if (settings != null) {
            settingsFragment.applySettings(settings);
            settingsFragment.setUpdated(false);
            if (relaisFragment != null) {
                relaisFragment.applySettings(settings.getRelaySettings());
                relaisFragment.setInitializing(false);
            }
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onPreferenceStartFragment() - ");
        // The preference's extras bundle becomes the new fragment's arguments, with the device
        // added under the same key onCreate reads from the intent.
        Bundle args = pref.getExtras();
        args.putParcelable("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE", device);
        // The fragment class comes from the preference's fragment attribute and is built through
        // the caller's fragment factory.
        Fragment fragment = caller.getParentFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Keeping this reference lets save, apply and the back-press check include the relay
        // settings.
        if (fragment instanceof RelaisSettingsFragment) {
            relaisFragment = (RelaisSettingsFragment)fragment;
        }
        // Added to the back stack, so a back press pops it and returns to the main settings
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.settingsContainer, fragment).addToBackStack("relais").commit();
        getSupportActionBar().setTitle(pref.getTitle());
        return true;
    }

    @Override
    public void onBackPressed() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onBackPressed() - ");
        // Reset first because leaving a sub-screen returns to the main settings, whose title this
        // is.
        getSupportActionBar().setTitle(StringRes.settingsTitle);
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.settingsContainer);
        // Only on the main fragment does back mean leaving. Unsaved edits or a relais fragment
        // still initializing bring up the exit dialog; otherwise the activity finishes with
        // RESULT_OK. On any other fragment the default handling pops the back stack.
        if (fragment instanceof BaseDeviceSettingsFragment) {
            FileLogger.debugFormat("BaseDeviceSettingsActivity", "onBackPressed() - on BaseDeviceSettingsFragment");
            // For example, after one edit isUpdated is true and the dialog appears; after
            // saveSettingsToDevice or applySettings it is false again.
            if (settingsFragment.isUpdated()) {
                showExitDialog();
                return;
            } else if (relaisFragment != null && relaisFragment.isInitializing()) {
                showExitDialog();
                return;
            } else {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(ChartSettings.settingsLayout);
        // The parcelable key must match the one the launching code puts in the intent;
        // onPreferenceStartFragment reuses it for sub-screens.
        device = getIntent().getParcelableExtra("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
        Toolbar configToolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(configToolbar);
        getSupportActionBar().setTitle(StringRes.settingsTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registered with a permission named from the package name, so only senders holding it can
        // deliver these broadcasts to the receiver.
        registerReceiver(gattReceiver, BluetoothLEService.gattIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        // With a connected service the read can be requested at once. Otherwise a connect request
        // is posted, and the receiver requests the read after service discovery.
        if (getBluetoothService() != null && getBluetoothService().getConnectionState() == BluetoothLEService.ConnectionState.STATE_CONNECTED) {
            loadSettingsFromDevice();
        } else {
            // The connect call runs 10 ms later on this thread's looper instead of inside
            // onCreate; its boolean result is only logged.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getBluetoothService() != null) {
                        boolean result = getBluetoothService().connect(device.getAddress(), true, false);
                        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onCreate() - Connect request result=" + result);
                    }
                }
            }, 10);
        }

        // The fragment is created after the read may have been requested, which is why
        // processData checks it for null.
        settingsFragment = createSettingsFragment();
        settingsFragment.setArguments(getIntent().getExtras());
        // The main fragment fills the settings container, and sub-screens replace it there through
        // the back stack.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.settingsContainer, settingsFragment).commit();
    }

    /**
     * Device actions are enabled only while the device is Online. Version-dependent items are
     * hidden below the version check, and load, save and default-settings items are hidden for
     * devices other than LorreTec. State is set when the menu is created, which service
     * discovery asks for again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onCreateOptionsMenu() - ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.settingsMenu, menu);
        boolean connected = device.getState() == DeviceState.Online;
        menu.findItem(ViewIds.menuSetBatteryFull).setEnabled(connected);
        menu.findItem(ViewIds.menuRebootDevice).setEnabled(connected);
        menu.findItem(ViewIds.menuLoadFromDevice).setEnabled(connected);
        menu.findItem(ViewIds.menuSaveToDevice).setEnabled(connected);
        menu.findItem(ViewIds.menuLoadDefaultSettings).setEnabled(connected);
        if (!device.isVersionAtLeast109()) {
            menu.findItem(ViewIds.menuSetBatteryFull).setVisible(false);
            menu.findItem(ViewIds.menuRebootDevice).setVisible(false);
        }
        // Visibility rules run in order, so later ones win. For example, a device that supports
        // settings but fails isLorreTec ends with save and load-default hidden.
        menu.findItem(ViewIds.menuSaveToDevice).setVisible(device.supportsSettings());
        menu.findItem(ViewIds.menuLoadDefaultSettings).setVisible(device.supportsSettings());
        if (!device.isLorreTec()) {
            menu.findItem(ViewIds.menuLoadFromDevice).setVisible(false);
            menu.findItem(ViewIds.menuSaveToDevice).setVisible(false);
            menu.findItem(ViewIds.menuLoadDefaultSettings).setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onDestroy() - ");
        // Matches the registration in onCreate, after which no more GATT broadcasts reach this
        // activity.
        unregisterReceiver(gattReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognized item returns true to mark the event handled, and the Up arrow reuses the
        // back logic so unsaved changes still prompt.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == ViewIds.menuSetBatteryFull) {
            setBatteryToFull();
            return true;
        } else if (id == ViewIds.menuLoadFromDevice) {
            loadSettingsFromDevice();
            return true;
        } else if (id == ViewIds.menuSaveToDevice) {
            saveSettingsToDevice();
            return true;
        } else if (id == ViewIds.menuRebootDevice) {
            rebootDevice();
            return true;
        } else if (id == ViewIds.menuLoadDefaultSettings) {
            loadDefaultSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        FileLogger.debugFormat("BaseDeviceSettingsActivity", "onResume()");
        super.onResume();
    }
}
