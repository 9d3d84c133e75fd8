/*
 * Drives OnlineActivity against a BluetoothLEService and a StandInDevice at ADDRESS. setUp grants
 * the permissions, turns Bluetooth and location on and registers the service's binder, so every
 * bind the screen makes reaches serviceController's instance. start builds the screen and returns
 * the scan request it opened. connect answers that request with a chosen BB20. Both connect and
 * the tests then call exchange, which lets app and device trade requests until a known total of
 * answers is reached. tearDown closes any live connection and clears the static service and the
 * FileProvider cache, so no test sees another's state.
 */
package de.meltetor.blue.battery.online;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Map;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.DeviceInfo;
import app.base.StringRes;
import app.base.ViewIds;
import app.database.CacheDatabase;
import app.lorretec.online.BaseOnlineActivity;
import app.solar.BatterySettings;
import app.solar.DayEntry;
import app.solar.DeviceStatus;
import app.solar.HistoryEntry;
import app.solar.TimeOfDay;
import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceState;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.charts.CustomViewPager;
import de.meltetor.bblib.charts.current.bb.BBCurrentPagerAdapter;
import de.meltetor.bblib.online.BBValueFragment;
import de.meltetor.bblib.standin.StandInDevice;
import de.meltetor.blue.battery.DeviceScanActivity;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {

    /**
     * One address shared by the device, the chosen scan entry, the settings key and the cache
     * queries; they must agree for the screen to find its data.
     */
    private static final String ADDRESS = "AA:BB:CC:00:00:21";

    private Application app;
    /**
     * Kept so that tests and tearDown close the same service instance the screen is bound to.
     */
    private ServiceController<BluetoothLEService> serviceController;
    private OnlineActivity activity;
    /**
     * Stays null in tests that never call connect, which tearDown checks before using it.
     */
    private StandInDevice device;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Cleared before each test as well as after, in case an earlier test class left entries.
        forgetFileProviderPaths();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the service the screen binds to
        serviceController = Robolectric.buildService(BluetoothLEService.class).create();
        // The binder from onBind(null) is handed to every bind for this component name.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEService.class),
                serviceController.get().onBind(null));
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Only a live connection is closed; tests without a device skip this.
        if (device != null && device.isConnected()) {
            serviceController.get().close();
        }
        // BaseApplication holds the service statically, so it would otherwise reach the next test.
        BaseApplication.setBluetoothService(null);
        forgetFileProviderPaths();
    }

    /**
     * FileProvider keeps the folders of its authority in a static cache; each test has other
     * folders, so the cache must not outlive a test.
     */
    private static void forgetFileProviderPaths() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the screen and returns the scan screen it opened. */
    private ShadowActivity.IntentForResult start() {
        activity = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        // Idling runs the work the screen posted while starting, after which its scan request is
        // recorded; the result is null when nothing was started for a result.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A BB20 booster monitor with the given firmware and version, chosen on the scan screen. */
    private void connect(String firmware, String version) throws InterruptedException {
        ShadowActivity.IntentForResult scan = start();
        // The advertised name is "BB_V" plus version, e.g. "BB_V204", which the header shows;
        // firmware "2023" is reported as "FW/2023/1".
        device = new StandInDevice(app, ADDRESS, ServiceIdentifier.SERVICE_BB, "BB_V" + version)
                .setModel(DeviceModel.BB20).setFirmwareRevision("FW/" + firmware + "/1")
                .setDeviceTime((TimeOfDay.currentSecondOfDay() + 3600) % 86400)
                .setSettings(new BatterySettings(100, false, 2.5f, 14400, true, 10, 1.25f, 95, 500, 128, 130, 126,
                        127, false, true));
        // The chosen entry carries the model and version the scan screen would supply, and is
        // marked online.
        DeviceInfo info = new DeviceInfo(ADDRESS);
        info.setModel("BB20");
        info.setVersion(version);
        BleDevice chosen = new BleDevice(ADDRESS, "BB_V" + version, info);
        chosen.setState(DeviceState.Online);
        // Delivering the chosen device under the DEVICE extra as the scan result is what starts
        // the connection.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("org.example.bblib.DEVICE", chosen));
        // Advances ten milliseconds so the work the result posted runs before the counting below
        // begins.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        // notifications for NOTIFY_BB and the console, name, PnP id, firmware, time, settings, time write
        exchange(8);
    }

    /**
     * Lets the app and the stand-in talk until the stand-in has answered that many requests in all.
     * The replies to the answers counted are queued on the main looper; handling them makes the
     * app ask again.
     */
    private void exchange(int answers) throws InterruptedException {
        // The device's answer count is cumulative, so answers is a running total, not a number of
        // new replies; exchange(8) from zero loops eight times.
        for (int done = device.getAnswers(); done < answers; done = device.getAnswers()) {
            // Handling the replies queued so far makes the app send its next request.
            shadowOf(getMainLooper()).idle();
            // Waits until the device has answered one more request than before.
            device.awaitAnswers(done + 1);
        }
        // Handles the reply to the last counted answer.
        shadowOf(getMainLooper()).idle();
    }

    private static Date daysAgo(int days) {
        // The current date and time moved back the given number of days, keeping the time of day.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }

    @Test
    public void firstStartOpensTheScanScreen() {
        ShadowActivity.IntentForResult scan = start();

        assertEquals(DeviceScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The screen asks for the scan with request code 333, the code its result is matched
        // against.
        assertEquals(333, scan.requestCode);
    }

    @Test
    public void connectsToTheChosenDeviceAndReadsItsLogsIntoTheCache() throws InterruptedException {
        connect("2023", "204");
        // The logs are added after connecting, so only reads after the connect exchange can
        // deliver them.
        device.addHistoryDay(new HistoryEntry(daysAgo(2), 120, 40, 12100, 13900, (short) 300))
                .addHistoryDay(new HistoryEntry(daysAgo(1), 90, 30, 12200, 13800, (short) 240))
                .setDayLogRecord(10, 5, 60, 12.5, 1.0, 1, -0.5, 20.0)
                .setDayLogRecord(11, 5, 660, 12.6, 1.5, 1, 0.5, 20.5);

        View header = ((com.google.android.material.navigation.NavigationView) activity
                .findViewById(ViewIds.navigationView)).getHeaderView(0);
        assertEquals("BB_V204", ((TextView) header.findViewById(ViewIds.headerDeviceName)).getText().toString());
        assertEquals(activity.getString(StringRes.stateConnected),
                ((TextView) header.findViewById(ViewIds.headerStatus)).getText().toString());
        // Exactly one time write, the one made during connect; no later step writes the time
        // again.
        assertEquals(1, device.getWrites(CharacteristicIdentifier.TIME).size());
        // The device's settings were saved as an XML file named after its address.
        assertTrue(new File(activity.getExternalFilesDir(null), "LorreTec-" + ADDRESS + "-DefaultSettings.xml").exists());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.valueFragmentContainer)
                instanceof BBValueFragment);
        // the model came with the PnP reply, after the page was first built: a BB20 has the Solar and the Relais page
        assertEquals(2, ((ViewPager2) activity.findViewById(ViewIds.topPager)).getAdapter().getItemCount());
        CustomViewPager pager = activity.findViewById(ViewIds.viewPager);
        assertTrue(pager.getAdapter() instanceof BBCurrentPagerAdapter);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // the firmware of the asset is newer
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        assertTrue(toolbar.getMenu().findItem(ViewIds.menuUpdate).isVisible());

        // the history read follows the time reply; the day read (72 reads) the history read
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(75));
        // The total includes the 8 answers from connect, since the count never resets.
        exchange(8 + 1 + 2 + 1 + 72);

        // The two history days come back as two entries.
        assertEquals(2, CacheDatabase.getInstance().getHours(ADDRESS, 10).size());
        Set<Float> voltages = new HashSet<>();
        // The two day log records give the average voltages; a set ignores order and repeats.
        for (DayEntry day : CacheDatabase.getInstance().getDays(ADDRESS, 10).values()) {
            voltages.add(day.getBatteryAvgVoltage());
        }
        assertEquals(new HashSet<>(Arrays.asList(12.5f, 12.6f)), voltages);
    }

    @Test
    public void noUpdateItemWhenTheDeviceIsUpToDate() throws InterruptedException {
        connect("2024", "409");

        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        // With firmware "2024" and version "409" the update item stays hidden.
        assertFalse(toolbar.getMenu().findItem(ViewIds.menuUpdate).isVisible());
    }

    @Test
    public void afterDeviceSettingsTheAliasShowsAndTheDeviceIsFollowedAgain() throws InterruptedException {
        connect("2024", "409");
        com.google.android.material.navigation.NavigationView navigation = activity.findViewById(ViewIds.navigationView);
        navigation.getMenu().performIdentifierAction(ViewIds.navDeviceSettings, 0);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Device settings are opened for a result with request code 4713, carrying the connected
        // device.
        assertEquals(4713, settings.requestCode);
        BleDevice shown = settings.intent.getParcelableExtra("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
        assertEquals(ADDRESS, shown.getAddress());

        // The alias is stored under "DEVICE_ADDRESS_" plus the address before the result arrives,
        // as the settings screen would leave it.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEVICE_ADDRESS_" + ADDRESS, "Boat").commit();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The RSSI shows in the header only if the screen receives the service's broadcasts again
        // after returning.
        app.sendBroadcast(new Intent(BluetoothLEService.ACTION_RSSI_AVAILABLE).putExtra(BluetoothLEService.EXTRA_ACTION_RSSI, -71));
        shadowOf(getMainLooper()).idle();

        View header = navigation.getHeaderView(0);
        assertEquals("Boat", ((TextView) header.findViewById(ViewIds.headerDeviceName)).getText().toString());
        assertEquals("-71", ((TextView) header.findViewById(ViewIds.headerRssi)).getText().toString());
    }

    @Test
    public void theDrawersDayViewShowsTheDayCharts() throws InterruptedException {
        connect("2024", "409");
        com.google.android.material.navigation.NavigationView navigation = activity.findViewById(ViewIds.navigationView);
        navigation.getMenu().performIdentifierAction(ViewIds.navDay, 0);
        shadowOf(getMainLooper()).idle();

        CustomViewPager pager = activity.findViewById(ViewIds.viewPager);
        assertTrue(pager.getAdapter() instanceof de.meltetor.bblib.charts.day.bb.BBDayPagerAdapter);
        // isAdded proves the first chart fragment is attached to the screen, not only created by
        // the adapter.
        assertTrue(((de.meltetor.bblib.charts.ChartFragmentPagerAdapter) pager.getAdapter()).getItem(0).isAdded());
    }

    @Test
    public void afterTheClassicViewAndBackTheValuePageShowsValues() throws InterruptedException {
        connect("2024", "409");
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        // The first click opens the classic view and the second switches back to the value page.
        toolbar.getMenu().performIdentifierAction(ViewIds.menuClassicView, 0);
        shadowOf(getMainLooper()).idle();
        toolbar.getMenu().performIdentifierAction(ViewIds.menuClassicView, 0);
        shadowOf(getMainLooper()).idle();

        DeviceStatus status = new DeviceStatus();
        status.setBatteryActVoltage(12.84);
        // A DeviceStatus sent as a notify broadcast; its voltage 12.84 must appear as the text
        // "12.84".
        app.sendBroadcast(new Intent("com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE")
                .putExtra("com.example.bblib.BleServiceHelper.EXTRA_DATA", status));
        shadowOf(getMainLooper()).idle();

        View page = activity.getSupportFragmentManager().findFragmentById(ViewIds.valueFragmentContainer).getView();
        assertEquals("12.84", ((TextView) page.findViewById(ViewIds.batteryVoltage)).getText().toString());
    }

    @Test
    public void withoutScanOnStartTheNextStartConnectsToTheLastDevice() throws InterruptedException {
        connect("2024", "409");
        // With scan on start off, the next screen should connect to the stored device instead of
        // opening the scan screen.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_scanOnStart", false).commit();
        // Closing drops the connection, so isConnected below is true only if the new screen
        // connected again.
        serviceController.get().close();
        activity.finish();

        activity = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(device.isConnected());
    }

    @Test
    public void aNewScreenWhileTheServiceHoldsAnUncachedDeviceOpensTheScanScreen() throws InterruptedException {
        connect("2024", "409");
        // The service stays connected to a device the cache no longer knows, and a new screen then
        // still asks for a scan.
        CacheDatabase.getInstance().clearDevices();
        activity.finish();

        ShadowActivity.IntentForResult scan = start();

        assertEquals(333, scan.requestCode);
        assertTrue(device.isConnected());
    }

    @Test
    public void exportSharesTheFileWithSubjectAndText() throws InterruptedException {
        connect("2024", "409");
        ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        // AsyncTask work is queued instead of run, so the state before the file is written can be
        // checked.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Drops the scan request recorded during connect, so the next lookup sees only the share.
        shadowOf(activity).clearNextStartedActivities();
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        toolbar.getMenu().performIdentifierAction(ViewIds.menuExport, 0);

        // the share waits for the task that writes the file
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Runs the write task; idling then runs its completion on the main looper, which starts
        // the share.
        tasks.poll().run();
        shadowOf(getMainLooper()).idle();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(StringRes.exportCurrentSubject, "BB_V409"), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(StringRes.exportCurrentText, "BB_V409"), share.getStringExtra(Intent.EXTRA_TEXT));
        // The written file is attached under EXTRA_STREAM.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void recreatingTheScreenStopsTheOldMidnightTimerAndStartsANewOne() throws ReflectiveOperationException {
        ActivityController<OnlineActivity> controller = Robolectric.buildActivity(OnlineActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Reads the private timer field declared in BaseOnlineActivity by reflection.
        Field field = BaseOnlineActivity.class.getDeclaredField("midnightTimer");
        field.setAccessible(true);
        Timer old = (Timer) field.get(controller.get());

        // recreate destroys the first instance and creates a new one, running both lifecycles.
        controller.recreate();
        shadowOf(getMainLooper()).idle();

        // Timer.schedule throws IllegalStateException once a timer is cancelled, so this proves
        // the old timer was stopped.
        assertThrows(IllegalStateException.class, () -> old.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000L));
        // The new instance holds a timer of its own.
        assertNotNull(field.get(controller.get()));
    }

    @Test
    public void exitWithDisconnectStopsTheService() {
        // No device is connected here; the screen is only bound to the service.
        start();

        // Back shows a confirm dialog whose positive button exits and stops the service.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The shadow application records stopService calls, so the stopped intent can be checked
        // by class name.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(BluetoothLEService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
