package de.meltetor.bblib.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.DeviceInfo;
import app.solar.BatterySettings;
import app.solar.Command;
import app.solar.CommandBuilder;
import app.solar.RelaySettings;
import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.DeviceState;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.standin.StandInDevice;
import de.meltetor.blue.battery.R;
import de.meltetor.blue.battery.settings.DeviceSettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    private static final String ADDRESS = "C0:00:00:00:00:01";

    private ServiceController<BluetoothLEService> controller;
    private StandInDevice standIn;
    private DeviceSettingsActivity activity;
    /**
     * Firmware version put into the DeviceInfo by open. A test must change it before calling open
     * for it to take effect.
     */
    private String version = "409";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        controller = Robolectric.buildService(BluetoothLEService.class).create();
        assertTrue(controller.get().initialize());
        standIn = new StandInDevice(app, ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V409");
        // The app's code finds the service through BaseApplication, so the static has to be set
        // before the screen opens.
        BaseApplication.setBluetoothService(controller.get());
    }

    @After
    public void tearDown() {
        // The service is destroyed and the static cleared, so no later test sees this test's
        // service.
        controller.destroy();
        BaseApplication.setBluetoothService(null);
    }

    /**
     * Settings with every field set, including relay thresholds whose pairs are ordered. For
     * example temperature high on 100 lies above high off 90, and board voltage low on 12.4 lies
     * above low off 11.8. The relay tests rely on these pairs being consistent.
     */
    private static BatterySettings fullSettings() {
        BatterySettings settings = new BatterySettings(100, false, 2.5f, 14400, true, 10, 1.25f, 95, 500, 128, 130, 126,
                127, false, true);
        settings.setConfigInfo(2);
        settings.setPreferAnalogStarterVoltage(true);
        settings.setTrueRMS(false);
        settings.setStarterVoltageGainTrim(125);
        RelaySettings relay = new RelaySettings();
        relay.setOnTimeMinutes(5);
        relay.setOffDelayMinutes(3);
        relay.setSocLowPercentOff(20);
        relay.setSocLowPercentOn(30);
        relay.setBoardVoltage(true);
        relay.setBoardVoltageHighOn(14.4f);
        relay.setBoardVoltageHighOff(13.8f);
        relay.setBoardVoltageLowOff(11.8f);
        relay.setBoardVoltageLowOn(12.4f);
        relay.setStartVoltageHighOn(14.0f);
        relay.setStartVoltageHighOff(13.5f);
        relay.setStartVoltageLowOff(11.5f);
        relay.setStartVoltageLowOn(12.0f);
        relay.setTemperature(true);
        relay.setTemperatureHighOn(100);
        relay.setTemperatureHighOff(90);
        relay.setTemperatureLowOff(60);
        relay.setTemperatureLowOn(50);
        relay.setSolarCurrentHighOn(5.0f);
        relay.setSolarCurrentHighOff(2.0f);
        relay.setTime1On(480);
        relay.setTime1Off(600);
        relay.setTime2On(900);
        relay.setTime2Off(1020);
        settings.setRelaySettings(relay);
        return settings;
    }

    /** Connects the stand-in holding these settings, then opens the screen for it as a booster monitor with firmware 409. */
    private BaseDeviceSettingsFragment open(BatterySettings settings) throws InterruptedException {
        standIn.setSettings(settings);
        assertTrue(BaseApplication.getBluetoothService().connect(ADDRESS, true, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(standIn.isConnected());
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        // The characters at positions 8 and 9 give model code "20", matching the "BB20" model.
        info.setPnp("0000000020");
        info.setVersion(version);
        info.setFirmware("2024");
        BleDevice device = new BleDevice(ADDRESS, "Battery", info);
        device.setState(DeviceState.Online);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                .putExtra("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE", device);
        activity = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        // the screen reads SETTINGS_BB through the service's thread; the reply comes as a broadcast
        for (int done = standIn.getAnswers(); ; done = standIn.getAnswers()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The settings have arrived once the activity holds them. Only then is the fragment
            // filled and worth returning.
            if (activity.getSettings() != null) {
                break;
            }
            // The screen still lacks settings, so the helper waits for at least one more GATT
            // answer and then idles the looper again to deliver the resulting broadcast.
            // awaitAnswers throws after about 5 s if no request comes.
            standIn.awaitAnswers(done + 1);
        }
        // The screen places its settings fragment in settingsContainer, and sub-screens later
        // replace it there.
        return (BaseDeviceSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    /** What the stand-in last received for the characteristic, waiting for the write the screen sends from its thread. */
    private byte[] lastWrite(CharacteristicIdentifier characteristic) throws InterruptedException {
        List<byte[]> writes;
        // Each round waits for one more answer until at least one write to the characteristic is
        // recorded. Writes made before the call count too, so a test that writes twice must not
        // rely on this to wait for the second.
        for (int done = standIn.getAnswers(); (writes = standIn.getWrites(characteristic)).isEmpty(); done = standIn.getAnswers()) {
            standIn.awaitAnswers(done + 1);
        }
        return writes.get(writes.size() - 1);
    }

    @Test
    public void showsTheSettingsReadAndWritesTheEditedOnesBack() throws InterruptedException {
        // Capacity 100 must show as "100 Ah", and the Peukert coefficient as the text "1.25". The
        // firmware summary joins version and firmware as "409 / 2024".
        BaseDeviceSettingsFragment fragment = open(fullSettings());

        NumberPickerPreference capacity = fragment.findPreference("pref_key_device_bb_user_settings_C20CapacityAh");
        assertEquals(100, capacity.getValue());
        assertEquals("100 Ah", capacity.getSummary().toString());
        assertEquals("1.25", ((EditTextPreference) fragment.findPreference("pref_key_device_bb_user_settings_PeukertCoefficient")).getText());
        assertEquals("409 / 2024", fragment.findPreference("pref_key_firmwareVersion").getSummary().toString());

        // what the picker dialog does on OK
        assertTrue(capacity.callChangeListener(120));
        // callChangeListener runs the screen's check, and setValue then stores the value, as the
        // dialog's OK button does.
        capacity.setValue(120);
        SwitchPreferenceCompat lithium = fragment.findPreference("pref_key_device_bb_user_settings_Lithium");
        lithium.setChecked(false);
        // Both edits mark the fragment as changed, which is what the save and leave logic reads.
        assertTrue(fragment.isUpdated());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuSaveToDevice));

        // Expected bytes are built from scratch, with capacity 120 and the fifth argument switched
        // to false to match the cleared lithium switch. The write must equal this serialization
        // byte for byte.
        BatterySettings edited = new BatterySettings(120, false, 2.5f, 14400, false, 10, 1.25f, 95, 500, 128, 130, 126,
                127, false, true);
        edited.setConfigInfo(2);
        edited.setPreferAnalogStarterVoltage(true);
        edited.setTrueRMS(false);
        edited.setStarterVoltageGainTrim(125);
        assertArrayEquals(edited.serialize(), lastWrite(CharacteristicIdentifier.SETTINGS_BB));
        // A completed save clears the changed flag again.
        assertFalse(fragment.isUpdated());
    }

    @Test
    public void shortSettingsOfABoosterMonitorAreShownAndSavedUnchanged() throws InterruptedException {
        // The twelve-argument constructor gives the short layout, which the next assertion pins at
        // 15 bytes.
        BatterySettings settings = new BatterySettings(80, true, 1.5f, 14200, false, 5, 1.1f, 90, 300, 127, 127, 127);
        settings.setConfigInfo(0);
        settings.setTemperatureOffsetTrim(130);
        byte[] bytes = settings.serialize();
        assertEquals(15, bytes.length);

        BaseDeviceSettingsFragment fragment = open(settings);
        // Short settings have no solar option, so that preference is not created at all.
        assertNull(fragment.findPreference("pref_key_device_bb_user_settings_AddSolar"));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuSaveToDevice));
        // the analog starter switch shown for a booster monitor follows them in the flag byte
        settings.setPreferAnalogStarterVoltage(false);
        // Apart from that one flag, saving must write the same 15 bytes that were read. Nothing
        // may be padded to the long layout.
        assertArrayEquals(settings.serialize(), lastWrite(CharacteristicIdentifier.SETTINGS_BB));
    }

    @Test
    public void firmwareBelow109OffersNeitherSaveNorDefaultSettings() throws InterruptedException {
        // Set before open, because open copies the field into the DeviceInfo.
        version = "108";
        open(fullSettings());
        // A fresh RoboMenu lets the test see which items onCreateOptionsMenu makes visible for
        // this firmware.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        assertFalse(menu.findItem(R.id.menuSaveToDevice).isVisible());
        assertFalse(menu.findItem(R.id.menuLoadDefaultSettings).isVisible());
        assertTrue(menu.findItem(R.id.menuLoadFromDevice).isVisible());
    }

    @Test
    public void rebootSendsTheCommandWithoutClosingFirst() throws InterruptedException {
        open(fullSettings());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuRebootDevice));

        // The reboot goes out as a LOGENTRY write, and the link must still be up afterwards,
        // showing that the screen did not close the connection before sending.
        assertArrayEquals(CommandBuilder.buildCommand(Command.REBOOT_DEVICE), lastWrite(CharacteristicIdentifier.LOGENTRY));
        assertTrue(standIn.isConnected());
    }

    @Test
    public void boosterSwitchShowsThisDevicesOwnFlag() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The shared key holds false and this device's own key holds true, so the switch can only
        // show true if it reads the per-device key.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_key_boosterConnected", false)
                .putBoolean("BOOSTER_CONNECTED_" + ADDRESS, true).commit();

        BaseDeviceSettingsFragment fragment = open(fullSettings());

        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("pref_key_boosterConnected")).isChecked());
        // Opening the screen must leave the per-device flag as it was, and not overwrite it from
        // the shared key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("BOOSTER_CONNECTED_" + ADDRESS, false));
    }

    @Test
    public void relayLimitThatWouldCrossItsPartnerIsRefused() throws InterruptedException {
        BaseDeviceSettingsFragment fragment = open(fullSettings());
        // The click swaps the relay sub-screen into the same container. Idling runs that fragment
        // transaction.
        fragment.findPreference("pref_key_device_relais_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RelaisSettingsFragment relais = (RelaisSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);

        NumberPickerPreference highOn = relais.findPreference("pref_bb_relais_settings_temphighon_key");
        NumberPickerPreference highOff = relais.findPreference("pref_bb_relais_settings_temphighoff_key");
        // Value 100 comes from setTemperatureHighOn(100) in fullSettings.
        assertEquals(100, highOn.getValue());
        // the state-of-charge off threshold is kept above the on threshold, and the times are minutes
        assertEquals("Off again above", relais.findPreference("pref_bb_relais_settings_soclowerpercentoff_key").getTitle().toString());
        assertEquals("5 minutes", relais.findPreference("pref_bb_relais_settings_ontime_key").getSummary().toString());
        // high off moves up to 95: high on may no longer go below 96
        assertTrue(highOff.callChangeListener(95));
        highOff.setValue(95);
        // The lower bound of high on follows its partner as high off plus one, so 95 gives 96.
        assertEquals(96, highOn.getMinValue());
        // 93 lies below the new bound, so the listener refuses it and setValue is never reached.
        // The value stays at 100.
        if (highOn.callChangeListener(93)) {
            highOn.setValue(93);
        }
        assertEquals(100, highOn.getValue());

        EditTextPreference lowOff = relais.findPreference("pref_bb_relais_settings_boardvoltagelowoff_key");
        // 14.0 V as board low off would lie above its partner low on at 12.4 V, so the listener
        // refuses it.
        assertFalse(lowOff.callChangeListener("14.0"));
    }

    @Test
    public void repeatEntriesStayOffWhileTheAlertIsOff() throws InterruptedException {
        // Notifications are off but repeat is stored as on, so the test checks that a stored on
        // state does not enable the repeat entries.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_bb_notification_settings_activate_key", false)
                .putBoolean("pref_bb_notification_settings_repeat_active_key", true).commit();
        BaseDeviceSettingsFragment fragment = open(fullSettings());
        fragment.findPreference("pref_key_device_notification_settings").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationSettingsFragment notification =
                (NotificationSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);

        assertFalse(notification.findPreference("pref_bb_notification_settings_repeat_active_key").isEnabled());
        assertFalse(notification.findPreference("pref_bb_notification_settings_repeat_count_key").isEnabled());
        assertFalse(notification.findPreference("pref_bb_notification_settings_repeat_delay_key").isEnabled());
    }

    @Test
    public void leavingWithUnsavedEditsAsksAndSavesOnRequest() throws InterruptedException {
        BaseDeviceSettingsFragment fragment = open(fullSettings());
        NumberPickerPreference capacity = fragment.findPreference("pref_key_device_bb_user_settings_C20CapacityAh");
        // setValue goes straight to the preference, without the change listener, and must still
        // count as an unsaved edit.
        capacity.setValue(150);

        // With unsaved edits, back shows a dialog instead of finishing, and the next assertion
        // checks the activity is still open.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        // The positive button saves and then finishes. Idling runs what the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The written bytes are parsed back, so only the capacity is checked, not the whole
        // layout.
        assertEquals(150, new BatterySettings(lastWrite(CharacteristicIdentifier.SETTINGS_BB)).getC20CapacityAh().intValue());
        assertTrue(activity.isFinishing());
    }
}
