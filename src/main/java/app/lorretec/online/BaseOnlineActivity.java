/*
 * Runs the main online screen for a Bluetooth LE charge device. It binds the shared
 * BluetoothLEService, connects to a picked or remembered device, and swaps value, classic and
 * history fragments and chart pager pages to match the stored view type and device type. GATT
 * broadcasts drive a chain of reads: after service discovery the name, PnP id, firmware and time
 * are read, the time reply schedules the history log read, and a finished history read can start
 * the day log read, with parsed entries stored in CacheDatabase. Fields such as blueDevice, the
 * read counters and the running flags are shared by the receivers, handler callbacks and menu
 * handlers, which run on the main thread, while the midnight timer and
 * ReconnectTask.doInBackground run off it. Subclasses supply the application object, the scan and
 * settings activity classes, the update flow and the settings-read preparation.
 */
package app.lorretec.online;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.DeviceInfo;
import app.base.MenuIds;
import app.base.StringRes;
import app.base.ViewIds;
import base.XmlRes;
import app.database.CacheDatabase;
import app.importer.BbImportTask;
import app.importer.CurrentDataShareTask;
import app.importer.DayDataShareTask;
import app.importer.DayImportTask;
import app.importer.HistoryImportTask;
import app.importer.HistoryShareTask;
import app.solar.BatterySettings;
import app.solar.Command;
import app.solar.CommandBuilder;
import app.solar.DayEntry;
import app.solar.Entry;
import app.solar.EntryParser;
import app.solar.HistoryEntry;
import app.solar.TimeOfDay;
import app.bluetooth.scan.BaseDeviceScanActivity;
import app.settings.BaseGeneralSettingsActivity;
import app.logging.AppDialogs;
import app.logging.BackupSettingsXml;
import app.logging.ConsoleLog;
import app.logging.FileLogger;
import app.logging.SwipeTouchListener;

import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.CharacteristicIdentifier;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceState;
import de.meltetor.bblib.DeviceType;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.charts.ChartFragmentPagerAdapter;
import de.meltetor.bblib.charts.ChartTabSelectionListener;
import de.meltetor.bblib.charts.CustomViewPager;
import de.meltetor.bblib.charts.current.bb.BBCurrentPagerAdapter;
import de.meltetor.bblib.charts.current.bs.BSCurrentPagerAdapter;
import de.meltetor.bblib.charts.day.bb.BBDayPagerAdapter;
import de.meltetor.bblib.charts.day.bs.BSDayPagerAdapter;
import de.meltetor.bblib.charts.history.bb.BBHistoryPagerAdapter;
import de.meltetor.bblib.charts.history.bs.BSHistoryPagerAdapter;
import de.meltetor.bblib.history.HistoryFragment;
import de.meltetor.bblib.online.BBClassicFragment;
import de.meltetor.bblib.online.BBValueFragment;
import de.meltetor.bblib.online.BSClassicFragment;
import de.meltetor.bblib.online.BSValueFragment;
import de.meltetor.bblib.online.BaseOnlineFragment;
import de.meltetor.bblib.settings.BaseDeviceSettingsActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Abstract base screen that also listens to preference changes, so the swipe, tab text size and
 * history-line settings take effect while it is open.
 */
public abstract class BaseOnlineActivity extends androidx.appcompat.app.AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Builds the year-month-day_hour-minute stamp, in the default locale, for export file names
     * and for the first-start log line.
     */
    private static final DateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
    protected Handler handler;
    /**
     * The last ReconnectTask that was started; the midnight timer, the refresh item and the
     * service-not-found path each replace it, and cancelReconnectTask cancels it and sets it to
     * null.
     */
    protected AsyncTask<Void, Integer, String> reconnectTask;
    /**
     * Set by checkForUpdate from the bundled version assets; if either flag is true while the
     * device is online, onCreateOptionsMenu shows the update item.
     */
    protected boolean part1Newer;
    protected boolean part2Newer;
    protected BleDevice blueDevice;
    /**
     * The fragment shown in valueFragmentContainer (value, classic or history page), or null; the
     * show methods replace it only when its class differs from the one they need.
     */
    protected BaseOnlineFragment valueFragment;
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * True after bindService succeeds in onResume and false again in onServiceDisconnected;
     * onResume binds when it is false and only syncs the connection state when it is true.
     */
    private boolean serviceBound;
    private SharedPreferences prefs;
    private TextView deviceNameView;
    private TextView statusView;
    private TextView rssiView;
    private ProgressBar progressBar;
    private Intent serviceIntent;
    /**
     * The chart pager adapter now shown; setting it to null makes the next createPagerAdapter
     * build a fresh one even for the same class and device.
     */
    private ChartFragmentPagerAdapter pagerAdapter;
    /**
     * Pairs register and unregister calls for gattReceiver, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private androidx.appcompat.app.AlertDialog updateDialog;
    /**
     * Whether the value page is shown above the charts; it is stored under the SHOW_VALUES
     * preference and read back at the start of createFragment.
     */
    private boolean showValues = true;
    /**
     * The dialogs are kept in fields so onDestroy can dismiss any that are still showing.
     */
    private androidx.appcompat.app.AlertDialog locationDialog;
    private androidx.appcompat.app.AlertDialog scanPermissionDialog;
    private androidx.appcompat.app.AlertDialog connectPermissionDialog;
    /**
     * The three permission flags are set by checkAndRequestPermissions and
     * onRequestPermissionsResult; this class sets them only to true, so they stay true for the
     * life of the instance.
     */
    private boolean scanPermissionGranted;
    private boolean connectPermissionGranted;
    private boolean locationPermissionGranted;
    /**
     * Collects console chunks until the text ends with "OK\n", then is set to null; it feeds the
     * error and memory log lines in processData.
     */
    private StringBuilder consoleBuffer;
    /**
     * Holds the unfinished last console line between chunks for ConsoleLog, and is used only while
     * debug logging is on.
     */
    private StringBuilder consoleLine;
    /**
     * Number of history replies handled in the current read; zero marks the first reply, which
     * sets up the progress bar.
     */
    private int historyEntryCount = 0;
    /**
     * Device clock from the last TIME reply, null until one arrives; readDayEntries needs it and
     * processDayEntry uses it as the reference when dating entries.
     */
    private TimeOfDay deviceTime;
    /**
     * True while one day log announced by dayLogReceiver is being fetched; it ends the day chain
     * after that reply, suppresses the finish broadcast and is passed to saveDay.
     * startHistoryReadAfterSync clears it.
     */
    private boolean dayLogPending;
    private boolean scanOnStart;
    private String lastConnectedDevice;
    /**
     * Time of the last GATT disconnect; getConnectionStateText shows it as "disconnected since".
     */
    private Date lastDisconnectDate;
    /**
     * True from onPause until onResume; createUI does nothing while it is set, and processData
     * does not rebuild pages on a model change.
     */
    private boolean paused;
    private NavigationView navigationView;
    /**
     * Both flags are reset at the start of each processDayEntries; unless read-all is set, the
     * next day read is requested only while both are false.
     */
    private boolean newDayEntryExists;
    private boolean dayEntryFlag;
    /**
     * Day replies handled so far in the current day read; it drives the progress bar and the final
     * log line.
     */
    private int dayEntryCount;
    /**
     * Day replies still allowed: 72 for a full read, 1 for a single announced log, and -1 before
     * any read.
     */
    private int dayEntriesLeft = -1;
    /**
     * Position in the ring of 144 day log slots, stepped back by two per reply and wrapped at
     * zero.
     */
    private int dayLogIndex;
    /**
     * Daily timer that rotates the log and reconnects; one is created per onCreate and cancelled
     * in onDestroy.
     */
    private Timer midnightTimer;
    private MenuItem updateMenuItem;
    private MenuItem classicViewItem;
    /**
     * Counts the name, PnP id and firmware replies since the last service discovery;
     * saveDeviceInfo and checkForUpdate wait until it reaches 3.
     */
    private int infoReadCount;
    /**
     * While either running flag is set, dayLogReceiver ignores day log announcements.
     */
    private boolean dayReadRunning;
    private boolean historyReadRunning;
    /**
     * Set when a full day read starts and null for a single announced log; processDayEntry uses it
     * to choose how entries are dated.
     */
    private Date dayReadStartDate;
    private DrawerLayout drawerLayout;
    private SwipeUpListener swipeUpListener;
    private SwipeDownListener swipeDownListener;

    /**
     * Only logs; leaving the app is done by the OK button of the scan permission dialog, not by
     * dismissal.
     */
    private static void onScanDialogDismissed(DialogInterface dialogInterface) {
        FileLogger.debugFormat("BaseOnlineActivity", "onDismiss() - dialog for bluetooth scan required dismissed");
    }

    private static void onConnectDialogDismissed(DialogInterface dialogInterface) {
        FileLogger.debugFormat("BaseOnlineActivity", "onDismiss() - dialog for bluetooth connect required dismissed");
    }

    /**
     * Neutral button of the exit dialog; it only logs, and the dialog closes on its own.
     */
    private static void onExitCancel(DialogInterface dialog, int id) {
        FileLogger.debugFormat("BaseOnlineActivity", "onNavigationItemSelected() - cancel");
    }

    /**
     * Handles the BluetoothLEService broadcasts matched by gattIntentFilter;
     * registerBroadcastReceiver registers it and unregisterBroadcastReceiver removes it.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        // Counts 100 ms waits for the device service; it survives between broadcasts and is reset
        // both on success and when a reconnect is started.
        private int retryCount;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("de.meltetor.bblib.BluetoothLEService.ACTION_GATT_CONNECTED".equals(action)) {
                FileLogger.debugFormat("BaseOnlineActivity", "onReceive() - action=" + action);
            } else if ("de.meltetor.bblib.BluetoothLEService.ACTION_GATT_DISCONNECTED".equals(action)) {
                FileLogger.debugFormat("BaseOnlineActivity", "onReceive() - action=" + action);
                // Marks the device offline and records the time, then rebuilds the pages and the
                // status line so they show the disconnected-since text.
                blueDevice.setState(DeviceState.Offline);
                lastDisconnectDate = new Date();
                createUI();
                updateStatusView();
            } else if ("de.meltetor.bblib.BluetoothLEService.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                FileLogger.debugFormat("BaseOnlineActivity", "onReceive() - action=" + action);
                // A discovery can arrive before any device is chosen; without a device there is no
                // service type to wait for.
                if (blueDevice == null) {
                    FileLogger.debugFormat("BaseOnlineActivity", "onReceive() - aBlueDevice=null");
                    return;
                }
                // wait until the service of the device is available
                while (getBluetoothLEService().getService(blueDevice.getServiceType()) == null) {
                    FileLogger.debugFormat("BaseOnlineActivity", "onReceive() - waiting 100 ms for the " + retryCount + ". time...");
                    SystemClock.sleep(100);
                    // 3 Sek abwarten und dann Reconnect starten
                    if (retryCount++ > 30) {
                        FileLogger.info("BaseOnlineActivity", "onReceive() - Service not found. Reconnecting!");
                        // The check passes when the counter is 31 before its increment, so the
                        // reconnect starts on the 32nd pass, after 32 sleeps of 100 ms (about 3.2
                        // s); the reset lets the next discovery count from zero.
                        retryCount = 0;
                        reconnectTask = new ReconnectTask().execute();
                        return;
                    }
                }
                // The service was found, so the wait count is reset before the device is marked
                // online and the pages are rebuilt for the online state.
                retryCount = 0;
                blueDevice.setState(DeviceState.Online);
                createUI();
                updateStatusView();
                // Resetting the info counter makes saveDeviceInfo and checkForUpdate wait for the
                // three new replies instead of reusing counts from an earlier connection.
                infoReadCount = 0;
                // The reply order drives everything after this point. The firmware reply starts
                // the settings read on a LorreTec device. The TIME reply schedules the history
                // read, and the finished history read can start the day read.
                getBluetoothLEService().readCharacteristic(ServiceIdentifier.SERVICE_GENERIC_ACCESS, CharacteristicIdentifier.DEVICE_NAME);
                getBluetoothLEService().readCharacteristic(ServiceIdentifier.SERVICE_DEVICE_INFO, CharacteristicIdentifier.PNP_ID);
                getBluetoothLEService().readCharacteristic(ServiceIdentifier.SERVICE_DEVICE_INFO, CharacteristicIdentifier.FIRMWARE_REVISION);
                getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.TIME);
            } else if ("de.meltetor.bblib.BluetoothLEService.ACTION_DATA_AVAILABLE".equals(action)) {
                // The characteristic UUID and raw bytes go to processData, which picks the
                // handling by characteristic.
                UUID uuid = (UUID) intent.getSerializableExtra("de.meltetor.bblib.BluetoothLEService.EXTRA_CHARACTERISTIC_UUID");
                byte[] rawData = intent.getByteArrayExtra("de.meltetor.bblib.BluetoothLEService.EXTRA_CHARACTERISTIC_DATA");
                processData(uuid, rawData);
            } else if ("de.meltetor.bblib.BluetoothLEService.ACTION_RSSI_AVAILABLE".equals(action)) {
                // A missing RSSI extra shows as 0.
                int rssi = intent.getIntExtra("de.meltetor.bblib.BluetoothLEService.EXTRA_ACTION_RSSI", 0);
                FileLogger.verbose("BaseOnlineActivity", String.format("onReceive() - RSSI=%d", rssi));
                rssiView.setText(String.format("%d", rssi));
            } else if ("de.meltetor.bblib.BluetoothLEService.ACTION_WRITE_FINISHED".equals(action)) {
                UUID uuid = (UUID) intent.getSerializableExtra("de.meltetor.bblib.BluetoothLEService.EXTRA_CHARACTERISTIC_UUID");
                // Only a finished write of the SETTINGS_BB characteristic deletes the settings
                // backup XML for this device address, and only if that file exists.
                if (CharacteristicIdentifier.SETTINGS_BB.getUuid().equals(uuid)) {
                    // backup von settings löschen
                    File settingsXml = BackupSettingsXml.backupFile(blueDevice.getAddress(), BaseOnlineActivity.this);
                    if (settingsXml.exists()) {
                        settingsXml.delete();
                    }
                }
            }
        }
    };
    /**
     * Reacts to ACTION_DAYLOG_AVAILABLE, which announces a new intra-day log; onResume registers
     * it together with the service binding.
     */
    private final BroadcastReceiver dayLogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            FileLogger.debugFormat("BaseOnlineActivity", String.format("BleServiceReceiver.onReceive() - action=%s", action));
            // Only the LorreTec app fetches announced day logs.
            if (!getBaseApplication().isLorreTecApp()) {
                return;
            }
            // A running history or day read is using the LOGENTRY exchange, so the announcement is
            // dropped rather than queued.
            if (historyReadRunning) {
                FileLogger.debugFormat("BaseOnlineActivity", "BleServiceReceiver.onReceive() - read of history entries is running. Ignoring this single entry");
                return;
            }
            if (dayReadRunning) {
                FileLogger.debugFormat("BaseOnlineActivity", "BleServiceReceiver.onReceive() - read of day entries is running. Ignoring this single entry");
                return;
            }
            if ("com.example.bblib.BleServiceHelper.ACTION_DAYLOG_AVAILABLE".equals(action)) {
                // A missing log number extra falls back to 0.
                final byte intraDayLogNumber = intent.getByteExtra("com.example.bblib.BleServiceHelper.EXTRA_DATA", (byte) 0);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("BleServiceReceiver.onReceive() - got IntraDayLogNumber=%d", intraDayLogNumber));
                // dayLogPending and one remaining entry make processDayEntries stop after this
                // reply without the finish broadcast; a null start date makes processDayEntry date
                // the entries from wall time.
                dayLogPending = true;
                dayEntriesLeft = 1;
                dayEntryCount = 0;
                dayReadStartDate = null;
                // short pause before the log type is written
                SystemClock.sleep(50);
                // Selects log type 1 with the announced number, then reads LOGENTRY; the reply
                // returns through gattReceiver and processData to processDayEntries.
                final byte[] command = CommandBuilder.buildCommandWithArgs(Command.SET_LOG_TYPE, (byte) 1, intraDayLogNumber);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("BleServiceReceiver.onReceive() - command=%s", Arrays.toString(command)));
                getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY, command);
                getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY);
            }
        }
    };
    /**
     * Publishes the bound service in BaseApplication so getBluetoothLEService returns it; a failed
     * initialize finishes the screen, and a successful one goes on to startScan.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            FileLogger.debugFormat("BaseOnlineActivity", "aBluetoothLEServiceConnection.onServiceConnected() - ");
            final BluetoothLEService bluetoothLEService = ((BluetoothLEService.LocalBinder) service).getService();
            BaseApplication.setBluetoothService(bluetoothLEService);
            FileLogger.debugFormat("BaseOnlineActivity", "aBluetoothLEServiceConnection.onServiceConnected() - got BluetoothLEService");
            if (!bluetoothLEService.initialize()) {
                FileLogger.errorFormat("BaseOnlineActivity", "aBluetoothLEServiceConnection.onServiceConnected() - Unable to initialize BluetoothLEService");
                finish();
                return;
            }
            FileLogger.debugFormat("BaseOnlineActivity", "aBluetoothLEServiceConnection.onServiceConnected() - BluetoothLEService.initialize finished");
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the shared service makes updateStatusView skip its update and lets onResume
            // bind again.
            BaseApplication.setBluetoothService(null);
            serviceBound = false;
            FileLogger.debugFormat("BaseOnlineActivity", "aBluetoothLEServiceConnection.onServiceConnected() - disconnected");
        }
    };

    /**
     * Does nothing unless blueDevice is marked Online. With no service yet it only posts a 100 ms
     * check that logs; otherwise it registers the GATT receiver and asks for the connection 10 ms
     * later through the handler.
     */
    private void connectDevice() {
        if (blueDevice.getState() != DeviceState.Online) {
            FileLogger.debugFormat("BaseOnlineActivity", "connectDevice() - device not online, doing nothing");
            return;
        }
        if (getBluetoothLEService() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "connectDevice() - BluetoothLEService is null, waiting 100 ms");
            handler.postDelayed(() -> logIfServiceMissing(), 100);
            return;
        }
        registerBroadcastReceiver();
        handler.postDelayed(() -> requestConnection(), 10);
    }

    /**
     * Re-reads showValues, first removes a value page that belongs to another device or should be
     * hidden, then picks pages by device type and view type. View 1 with classic on shows only the
     * classic page, view 2 ignores the classic flag and shows values with day charts, and view 3
     * with classic on shows the history page. Finally it attaches swipe-up to the value container
     * or swipe-down to the toolbar.
     */
    private void createFragment() {
        FileLogger.debugFormat("BaseOnlineActivity", "createFragment() - ");
        showValues = prefs.getBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", true);
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createFragment() - isShowValues=%s", showValues));
        if (valueFragment != null) {
            // Fragment entfernen
            if ((valueFragment.getDevice() != null) && (!showValues || !valueFragment.getDevice().getAddress().equals(blueDevice.getAddress()))) {
                FileLogger.debugFormat("BaseOnlineActivity", "createFragment() - detaching ValueFragment");
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(valueFragment);
                fragmentTransaction.commit();
                valueFragment = null;
                findViewById(ViewIds.valueFragmentContainer).setVisibility(View.GONE);
            }
        }
        // getOnlineViewType already maps BlueSun view 2 to 1, so the BlueSun case 2 branch below
        // is not reached through it.
        final int viewType = getOnlineViewType();
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createFragment() - view type=%d", viewType));
        final Bundle bundle = new Bundle();
        // Each page gets the current device through this bundle, under the DEVICE key.
        bundle.putParcelable("com.example.bblib.online.BaseOnlineActivity.DEVICE", blueDevice);
        final boolean isClassicView = prefs.getBoolean("com.example.bblib.online.BaseOnlineActivity.ClassicViewType", false);
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createFragment() - isClassicView=%s", isClassicView));
        final boolean isOnline = blueDevice.getState() == DeviceState.Online;
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createFragment() - isOnline=%s", isOnline));
        switch (blueDevice.getDeviceType()) {
            case LorreTec:
                switch (viewType) {
                    case 1:
                        // The classic current page takes the whole screen and hides the pager
                        // itself, so no pager adapter is built in this branch.
                        if (isClassicView) {
                            showLorreTecClassicFragment(bundle);
                        } else {
                            if (showValues) {
                                showLorreTecValueFragment(bundle);
                            }
                            createPagerAdapter(bundle, BBCurrentPagerAdapter.class);
                        }
                        break;
                    // The day view has no classic form: the classic flag is not checked here.
                    case 2:
                        if (showValues) {
                            showLorreTecValueFragment(bundle);
                        }
                        createPagerAdapter(bundle, BBDayPagerAdapter.class);
                        break;
                    case 3:
                        if (isClassicView) {
                            showHistoryFragment(bundle);
                        } else {
                            if (showValues) {
                                showLorreTecValueFragment(bundle);
                            }
                            createPagerAdapter(bundle, BBHistoryPagerAdapter.class);
                        }
                        break;
                    default:
                        FileLogger.warningFormat("BaseOnlineActivity", String.format("createFragment() - unknown ViewType=%s", viewType));
                }
                break;
            case BlueSun:
                switch (viewType) {
                    case 1:
                        if (isClassicView) {
                            showBlueSunClassicFragment(bundle);
                        } else {
                            if (showValues) {
                                showBlueSunValueFragment(bundle);
                            }
                            createPagerAdapter(bundle, BSCurrentPagerAdapter.class);
                        }
                        break;
                    case 2:
                        if (showValues) {
                            showBlueSunValueFragment(bundle);
                        }
                        createPagerAdapter(bundle, BSDayPagerAdapter.class);
                        break;
                    case 3:
                        if (isClassicView) {
                            showHistoryFragment(bundle);
                        } else {
                            if (showValues) {
                                showBlueSunValueFragment(bundle);
                            }
                            createPagerAdapter(bundle, BSHistoryPagerAdapter.class);
                        }
                        break;
                    default:
                        FileLogger.warningFormat("BaseOnlineActivity", String.format("createFragment() - unknown ViewType=%s", viewType));
                }
                break;
            default:
                FileLogger.warningFormat("BaseOnlineActivity", String.format("createFragment() - unknown DeviceType=%s", blueDevice.getDeviceType()));
                break;
        }
        // Swipe-up on the shown value container hides the values again.
        if (valueFragment != null) {
            View view = findViewById(ViewIds.valueFragmentContainer);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnTouchListener(swipeUpListener);
            }
        } else {
            // With no value page the toolbar takes the swipe-down gesture, which is how hidden
            // values come back.
            findViewById(ViewIds.toolbar).setOnTouchListener(swipeDownListener);
        }
    }

    /**
     * The value and classic pages share view ids and look their views up in the activity: the
     * outgoing page's view goes before the incoming page starts.
     */
    private void removeValueFragment() {
        if (valueFragment != null) {
            // commitNow finishes the removal before returning, while the callers then add the new
            // page with an asynchronous commit.
            getSupportFragmentManager().beginTransaction().remove(valueFragment).commitNow();
            valueFragment = null;
        }
    }

    /**
     * Swaps in BBClassicFragment unless one is already shown. The pager is hidden and pagerAdapter
     * set to null, so returning to a pager view makes createPagerAdapter build a fresh adapter.
     */
    private void showLorreTecClassicFragment(Bundle bundle) {
        if ((valueFragment == null) || !(valueFragment instanceof BBClassicFragment)) {
            removeValueFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            valueFragment = (BaseOnlineFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), BBClassicFragment.class.getName());
            valueFragment.setArguments(bundle);
            // The other show methods use the same "frag1" tag, except the BlueSun classic page,
            // which is added without a tag.
            fragmentTransaction.replace(ViewIds.valueFragmentContainer, valueFragment, "frag1");
            final ViewPager viewPager = findViewById(ViewIds.viewPager);
            viewPager.setVisibility(View.GONE);
            pagerAdapter = null;
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the LorreTec value page above the charts; unlike the classic page it leaves the pager
     * visible.
     */
    private void showLorreTecValueFragment(Bundle bundle) {
        FileLogger.debugFormat("BaseOnlineActivity", "createFragmentLorreTecNew() - ");
        if ((valueFragment == null) || !(valueFragment instanceof BBValueFragment)) {
            FileLogger.debugFormat("BaseOnlineActivity", "createFragmentLorreTecNew() - creating fragments");
            removeValueFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            valueFragment = (BaseOnlineFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), BBValueFragment.class.getName());
            valueFragment.setArguments(bundle);
            fragmentTransaction.replace(ViewIds.valueFragmentContainer, valueFragment, "frag1");
            fragmentTransaction.commit();
        }
    }

    /**
     * Same swap as the LorreTec classic page, but with BSClassicFragment and no fragment tag.
     */
    private void showBlueSunClassicFragment(Bundle bundle) {
        if ((valueFragment == null) || !(valueFragment instanceof BSClassicFragment)) {
            removeValueFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            valueFragment = (BaseOnlineFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), BSClassicFragment.class.getName());
            valueFragment.setArguments(bundle);
            fragmentTransaction.replace(ViewIds.valueFragmentContainer, valueFragment);
            final ViewPager viewPager = findViewById(ViewIds.viewPager);
            viewPager.setVisibility(View.GONE);
            pagerAdapter = null;
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the BlueSun value page above the charts and leaves the pager visible.
     */
    private void showBlueSunValueFragment(Bundle bundle) {
        FileLogger.debugFormat("BaseOnlineActivity", "createFragmentBlueSunNew() - ");
        if ((valueFragment == null) || !(valueFragment instanceof BSValueFragment)) {
            FileLogger.debugFormat("BaseOnlineActivity", "createFragmentBlueSunNew() - creating fragments");
            removeValueFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            valueFragment = (BaseOnlineFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), BSValueFragment.class.getName());
            valueFragment.setArguments(bundle);
            fragmentTransaction.replace(ViewIds.valueFragmentContainer, valueFragment, "frag1");
            fragmentTransaction.commit();
        }
    }

    /**
     * History page used for view 3 with classic on, for both device types; it hides the pager and
     * drops its adapter.
     */
    private void showHistoryFragment(Bundle bundle) {
        if ((valueFragment == null) || !(valueFragment instanceof HistoryFragment)) {
            removeValueFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            valueFragment = (BaseOnlineFragment) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), HistoryFragment.class.getName());
            valueFragment.setArguments(bundle);
            fragmentTransaction.replace(ViewIds.valueFragmentContainer, valueFragment, "frag1");
            final ViewPager viewPager = findViewById(ViewIds.viewPager);
            viewPager.setVisibility(View.GONE);
            pagerAdapter = null;
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds a chart adapter of the given class by reflection through its (Context, Bundle,
     * FragmentManager) constructor, unless the current adapter already has that class and device.
     * A null class hides the pager. The tab listener of the previous adapter is kept in the
     * TabLayout tag so it is removed before a new one is added; otherwise each rebuild would add
     * another listener. Reflection and argument errors are only logged.
     */
    @SuppressLint("InflateParams")
    private void createPagerAdapter(final Bundle bundle,
                                    final Class<? extends ChartFragmentPagerAdapter> inpPagerAdapterClass) {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createPagerAdapter() - inpPagerAdapterClass=%s", inpPagerAdapterClass));
        if (inpPagerAdapterClass == null) {
            pagerAdapter = null;
            ViewPager viewPager = findViewById(ViewIds.viewPager);
            viewPager.setVisibility(View.GONE);
        } else if ((pagerAdapter == null)
                || !pagerAdapter.getClass().equals(inpPagerAdapterClass)
                || !pagerAdapter.getDevice().equals(blueDevice)) {
            // find the TabHost view
            final TabLayout tabHost = findViewById(ViewIds.tabLayout);
            // remove old listener
            final Object tag = tabHost.getTag();
            if (tag != null) {
                final ChartTabSelectionListener oldListener = (ChartTabSelectionListener) tag;
                tabHost.removeOnTabSelectedListener(oldListener);
            }

            try {
                pagerAdapter = inpPagerAdapterClass.getConstructor(Context.class, Bundle.class, FragmentManager.class).newInstance(this, bundle, getSupportFragmentManager());
                // Each new adapter sets this flag back to true; onSharedPreferenceChanged ignores
                // this key, so the write triggers no rebuild.
                prefs.edit().putBoolean("pref_key_first_synchronize_viewport", true).apply();
                final CustomViewPager viewPager = findViewById(ViewIds.viewPager);
                viewPager.setBlueDevice(blueDevice);
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setAdapter(pagerAdapter);
                // The starting swipe setting comes from the preference; onSharedPreferenceChanged
                // keeps it in step later.
                viewPager.setSwipeable(prefs.getBoolean("pref_key_swipeTabs", false));
                tabHost.setupWithViewPager(viewPager);
                // setupWithViewPager rebuilds the tabs from the adapter, so the custom tab views
                // and height are applied after it.
                styleTabs(tabHost);
                // The saved tab is kept per model and view type. An index from the tab count up
                // falls back to tab 1.
                final int tabCurrentItem = getSelectedTab();
                FileLogger.debugFormat("BaseOnlineActivity", String.format("createPagerAdapter() - tabCurrentItem=%d", tabCurrentItem));
                // With 3 tabs, a stored index of 3 selects item 1 (the second page), while a
                // stored 2 is used as it is.
                if (tabCurrentItem >= tabHost.getTabCount()) {
                    viewPager.setCurrentItem(1);
                } else {
                    viewPager.setCurrentItem(tabCurrentItem);
                }
                // This listener is the one stored in the tag below and removed on the next
                // rebuild.
                final ChartTabSelectionListener listener = new ChartTabSelectionListener(this, pagerAdapter);
                // add new listener
                tabHost.addOnTabSelectedListener(listener);
                // save new listener
                tabHost.setTag(listener);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                FileLogger.error("BaseOnlineActivity", "createPagerAdapter() - ", e);
            }
        }
    }

    /**
     * Each block tests its own request code, and several fall through to the later tests; the
     * final test for 333 has an else branch, so every other code that is not returned early,
     * including those handled above, also reaches super.onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult()");
        // A cancelled enable request ends the screen; on success the method continues, and the
        // next onResume repeats its checks with Bluetooth on.
        if (requestCode == 4711) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing REQUEST_ENABLE_BT");
            if (resultCode == Activity.RESULT_CANCELED) {
                FileLogger.errorFormat("BaseOnlineActivity", "onActivityResult() - REQUEST_ENABLE_BT canceled");
                finish();
                return;
            }
        }
        // Back from the location settings with a cancelled result, the screen finishes only if
        // both the network and GPS providers are still off.
        if (requestCode == 4712) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing LOCATION_REQUEST");
            if (resultCode == Activity.RESULT_CANCELED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - Location service not enabled");
                        finish();
                    }
                }
                return;
            }
        }
        // Codes 5911, 5912 and 5913 come from openFilePicker for view types 1, 2 and 3; each
        // starts the matching import task for the picked Uri.
        if (requestCode == 5911) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing ACTIVITY_CHOOSE_CURRENT_FILE");
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - resultcode=OK");
                final Uri uri = data.getData();
                new BbImportTask(this, uri).execute();
            }
        }
        if (requestCode == 5912) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing ACTIVITY_CHOOSE_DAY_FILE");
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - resultcode=OK");
                final Uri uri = data.getData();
                new DayImportTask(this, uri).execute();
            }
        }
        if (requestCode == 5913) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing ACTIVITY_CHOOSE_HISTORY_FILE");
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - resultcode=OK");
                final Uri uri = data.getData();
                new HistoryImportTask(this, uri).execute();
            }
        }
        // A successful update result closes the screen; any other result tries to reconnect
        // through connectDevice.
        if (requestCode == 7713) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing UPDATE_REQUEST");
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - resultcode=OK");
                finish();
                return;
            }
            connectDevice();
            return;
        }
        // The navigation listener unregistered the GATT receiver before opening device settings,
        // so it is registered again here, and the name stored under "DEVICE_ADDRESS_" plus the
        // address (default: the address) is shown.
        if (requestCode == 4713) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing DEVICE_SETTINGS_REQUEST");
            registerBroadcastReceiver();
            final String address = blueDevice.getAddress();
            final String name = prefs.getString("DEVICE_ADDRESS_" + address, address);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onActivityResult() - from sharedPrefs: address=%s, name=%s", address, name));
            blueDevice.setName(name);
            deviceNameView.setText(name);
            if (blueDevice.getState() == DeviceState.Online) {
                // The device info in the cache is saved again only while online; saveDeviceInfo
                // applies its own further checks.
                saveDeviceInfo();
            }
        }
        // Scan result: the same address replaces the device object and connects, while a new
        // address also resets showValues and refreshes the navigation and options menus.
        if (requestCode == 333) {
            FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - processing SCAN_RESULT");
            if (resultCode == Activity.RESULT_OK) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - RESULT_OK");
                FileLogger.debugFormat("BaseOnlineActivity", String.format("onActivityResult() - old device=%s", blueDevice));
                final BleDevice aNewDevice = data.getParcelableExtra("org.example.bblib.DEVICE");
                FileLogger.debugFormat("BaseOnlineActivity", String.format("onActivityResult() - got device=%s", aNewDevice));
                if (aNewDevice != null) {
                    // connectDevice goes on only when the returned device is marked Online.
                    if ((blueDevice != null) && (aNewDevice.getAddress().equals(blueDevice.getAddress()))) {
                        FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - same device");
                        blueDevice = aNewDevice;
                        connectDevice();
                    } else {
                        FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - other device");
                        showValues = true;
                        blueDevice = aNewDevice;
                        connectDevice();
                        updateNavigationMenu();
                        invalidateOptionsMenu();
                    }
                    return;
                } else {
                    // OK without a device finishes the screen only if none was chosen before;
                    // otherwise the old device is reconnected.
                    if (blueDevice == null) {
                        finish();
                        return;
                    } else {
                        connectDevice();
                    }
                }
            }
            // A cancel with no data ends the screen; with data, the extra replaces blueDevice even
            // when it is null, and only a non-null device is connected.
            if (resultCode == Activity.RESULT_CANCELED) {
                FileLogger.debugFormat("BaseOnlineActivity", "onActivityResult() - RESULT_CANCELED");
                if (data == null) {
                    finish();
                } else {
                    final BleDevice aNewDevice = data.getParcelableExtra("org.example.bblib.DEVICE");
                    FileLogger.debugFormat("BaseOnlineActivity", String.format("onActivityResult() - got device=%s", aNewDevice));
                    blueDevice = aNewDevice;
                    if (aNewDevice != null) {
                        connectDevice();
                    }
                    invalidateOptionsMenu();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back closes an open drawer first; otherwise it asks through the exit dialog instead of
     * leaving at once.
     */
    @Override
    public void onBackPressed() {
        FileLogger.debugFormat("BaseOnlineActivity", "onBackPressed() - ");
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            showExitDialog();
        }
    }

    /**
     * Sets up the toolbar, drawer header, preferences, the device restored from the saved state
     * and the daily timer; connecting waits for onResume and the service binding.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getBaseApplication().initialize();
        FileLogger.debugFormat("BaseOnlineActivity", "onCreate() - savedInstanceState present: " + (savedInstanceState != null));
        super.onCreate(savedInstanceState);
        // Intent möglich vom Notifaction, um die Activity zu beenden
        if (getIntent().getIntExtra("requestCode", 0) == 222) {
            FileLogger.debugFormat("BaseOnlineActivity", "onCreate() - exit request from notification");
            cancelReconnectTask();
            unbindBluetoothLEService(true);
            getBluetoothLEService().onDestroy();
            finish();
            return;
        }
        try {
            // With readAgain false, only preferences never set before get their XML defaults; any
            // failure is logged so the screen still opens.
            PreferenceManager.setDefaultValues(this, XmlRes.preferences, false);
        } catch (Exception e) {
            FileLogger.error("BaseOnlineActivity", "onCreate() - ", e);
        }
        setContentView(ChartSettings.activityOnline);
        showValues = true;
        swipeUpListener = new SwipeUpListener(this);
        swipeDownListener = new SwipeDownListener(this);
        final Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(ChartStyles.homeIndicator);
        // Progressbar initialisieren
        progressBar = findViewById(ViewIds.progressBar);
        // Handler holen
        handler = new Handler(Looper.myLooper());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // -1 means no first start has been stored yet, so the current time is written only on the
        // first run.
        final long firstStart = prefs.getLong("first_app_start", -1);
        if (firstStart == -1) {
            prefs.edit().putLong("first_app_start", System.currentTimeMillis()).apply();
        } else {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onCreate() - First start of app=%s", fileNameDateFormat.format(new Date(firstStart))));
        }
        // drawerLayout
        drawerLayout = findViewById(ViewIds.drawerLayout);
        navigationView = findViewById(ViewIds.navigationView);
        final BaseOnlineActivity.NavigationListener navigationListener = new BaseOnlineActivity.NavigationListener();
        navigationView.setNavigationItemSelectedListener(navigationListener);
        final View headerView = navigationView.getHeaderView(0);
        deviceNameView = headerView.findViewById(ViewIds.headerDeviceName);
        statusView = headerView.findViewById(ViewIds.headerStatus);
        statusView.setText(getString(StringRes.stateDisconnected));
        rssiView = headerView.findViewById(ViewIds.headerRssi);
        updateNavigationMenu();
        // With verbose logging on, cached events, days and hours are dropped on every create,
        // so the next reads refill them from the device.
        if (FileLogger.isVerboseEnabled()) {
            CacheDatabase.getInstance().clearEvents();
            CacheDatabase.getInstance().clearDays();
            CacheDatabase.getInstance().clearHours();
        }
        // wiederherstellen wenn alle notwendigen Informationen vorhanden sind
        if (savedInstanceState != null) {
            // A recreated instance starts with receiverRegistered false, so after restoring the
            // device and header name the GATT receiver is registered again.
            blueDevice = savedInstanceState.getParcelable("com.example.bblib.online.BaseOnlineActivity.BLUE_DEVICE");
            FileLogger.debugFormat("BaseOnlineActivity", "onCreate() - got BlueDevice from savedInstanceState: " + blueDevice);
            if (blueDevice != null) {
                deviceNameView.setText(blueDevice.getDisplayName());
            }
            registerBroadcastReceiver();
        }
        // The first run is at 00:05 tomorrow, keeping the current seconds, and then every
        // 86,400,000 ms (24 h); created at 15:20:42, it first fires at 00:05:42 of the next day.
        // It runs on the Timer thread and acts only when a device is set.
        if (midnightTimer == null) {
            midnightTimer = new Timer("Midnight");
            final Calendar now = GregorianCalendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 5);
            now.add(Calendar.DAY_OF_YEAR, 1);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onCreate() - setting timer to %tc repeating every %d millis", now, 86400000L));
            midnightTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    FileLogger.debugFormat("MidnightTimer", "run() - ");
                    if (blueDevice != null) {
                        FileLogger.rotateLog();
                        reconnectTask = new ReconnectTask().execute();
                    }
                }
            }, now.getTime(), 86400000L);
        }
    }

    /**
     * The update item needs a newer part while online. The classic item is enabled for view 1 only
     * when online (otherwise left as inflated), disabled for view 2 and enabled for view 3. The
     * show and hide values items exclude each other and are both hidden in classic view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FileLogger.debugFormat("BaseOnlineActivity", "onCreateOptionsMenu() - ");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.onlineMenu, menu);
        boolean isOnline = (blueDevice != null) && (blueDevice.getState() == DeviceState.Online);
        updateMenuItem = menu.findItem(ViewIds.menuUpdate);
        updateMenuItem.setVisible((part1Newer || part2Newer) && isOnline);
        classicViewItem = menu.findItem(ViewIds.menuClassicView);
        final boolean isClassicView = prefs.getBoolean("com.example.bblib.online.BaseOnlineActivity.ClassicViewType", false);
        classicViewItem.setChecked(isClassicView);
        final int viewType = getOnlineViewType();
        switch (viewType) {
            case 1:
                if (isOnline) {
                    classicViewItem.setEnabled(true);
                }
                break;
            case 2:
                classicViewItem.setEnabled(false);
                break;
            case 3:
                classicViewItem.setEnabled(true);
                break;
            default:
                break;
        }
        menu.findItem(ViewIds.menuShowValues).setVisible(!isClassicView && !showValues);
        menu.findItem(ViewIds.menuHideValues).setVisible(!isClassicView && showValues);
        // day view only for LorreTec
        if (blueDevice != null) {
            final Menu navigationMenu = navigationView.getMenu();
            // The day navigation entry is visible only for LorreTec devices, and is left unchanged
            // while no device is set.
            navigationMenu.findItem(ViewIds.navDay).setVisible(blueDevice.getDeviceType() == DeviceType.LorreTec);
        }
        return true;
    }

    /**
     * Besides the release order in the comment below, any dialog still showing is dismissed,
     * because a dialog left open when its activity is destroyed leaks its window; the log is
     * flushed last.
     */
    @Override
    protected void onDestroy() {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onDestroy() - isFinishing()=%s", isFinishing()));
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        // The reconnect task stops only when the activity is really finishing. The midnight
        // timer, the receiver and the binding are released on every destroy; a recreated
        // activity starts its own timer.
        if (isFinishing()) {
            cancelReconnectTask();
        }
        if (midnightTimer != null) {
            midnightTimer.cancel();
            midnightTimer = null;
        }
        unregisterBroadcastReceiver();
        unbindBluetoothLEService(false);
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        if (scanPermissionDialog != null) {
            scanPermissionDialog.dismiss();
        }
        if (connectPermissionDialog != null) {
            connectPermissionDialog.dismiss();
        }
        FileLogger.flush();
        super.onDestroy();
    }

    /**
     * Each handled item returns true. Showing or hiding values and the classic view are stored in
     * preferences and applied through createUI, while keep-screen-on is only set on the content
     * view and not stored. Refresh starts a ReconnectTask, and home opens the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onOptionsItemSelected() - selected menu item=%s", item.getTitle()));
        final int itemId = item.getItemId();
        if (itemId == ViewIds.menuUpdate) {
            // update Menu Action
            showUpdateOptions();
            return true;
        }
        if (itemId == ViewIds.menuShowValues) {
            showValues = true;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", showValues);
            editor.apply();
            createUI();
            return true;
        }
        if (itemId == ViewIds.menuHideValues) {
            showValues = false;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", showValues);
            editor.apply();
            createUI();
            return true;
        }
        if (itemId == ViewIds.menuKeepAlive) {
            // Keep alive is offered only in the LorreTec app. Elsewhere a message appears and
            // the check state stays as it was.
            if (!getBaseApplication().isLorreTecApp()) {
                showMessage(StringRes.keepAliveNotAvailable);
                return false;
            }
            item.setChecked(!item.isChecked());
            findViewById(android.R.id.content).setKeepScreenOn(item.isChecked());
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onOptionsItemSelected() - keep alive is %s", item.isChecked()));
            return true;
        }
        if (itemId == ViewIds.menuRefresh) {
            reconnectTask = new ReconnectTask().execute();
            return true;
        }
        if (itemId == ViewIds.menuClassicView) {
            item.setChecked(!item.isChecked());
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.example.bblib.online.BaseOnlineActivity.ClassicViewType", item.isChecked());
            editor.apply();
            // The classic view choice is a preference, so the backup manager is told that data
            // changed.
            getBaseApplication().getBackupManager().dataChanged();
            createUI();
            return true;
        }
        if (itemId == ViewIds.menuExport) {
            exportData();
            return true;
        }
        if (itemId == ViewIds.menuImport) {
            // Import is offered only in the LorreTec app; elsewhere a message appears and the item
            // is not consumed.
            if (!getBaseApplication().isLorreTecApp()) {
                showMessage(StringRes.importNotAvailable);
                return false;
            }
            openFilePicker();
            return true;
        }
        if (itemId == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the paused flag that makes createUI do nothing, and hides any progress bar left over
     * from a read.
     */
    @Override
    protected void onPause() {
        FileLogger.debugFormat("BaseOnlineActivity", "onPause()");
        super.onPause();
        paused = true;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * permissions[i] is paired with grantResults[i]. A grant sets the matching flag for the next
     * checkAndRequestPermissions; a scan or connect denial shows a dialog whose OK button ends the
     * screen, and a location denial shows a non-cancelable dialog that ends the screen on OK and
     * on dismissal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FileLogger.debugFormat("BaseOnlineActivity", "onRequestPermissionsResult() - ");
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            String permission = permissions[i];
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onRequestPermissionsResult() - permission %s %sgranted", permission, (grantResult == PackageManager.PERMISSION_GRANTED) ? " " : "not "));
            switch (permission) {
                case Manifest.permission.BLUETOOTH_SCAN:
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        scanPermissionGranted = true;
                    } else {
                        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(StringRes.permissionRequired);
                        builder.setMessage(StringRes.scanPermissionRequired);
                        builder.setPositiveButton(android.R.string.ok, this::onScanPermissionOk);
                        builder.setOnDismissListener(BaseOnlineActivity::onScanDialogDismissed);
                        this.scanPermissionDialog = builder.show();
                    }
                    break;
                case Manifest.permission.BLUETOOTH_CONNECT:
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        connectPermissionGranted = true;
                    } else {
                        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(StringRes.permissionRequired);
                        builder.setMessage(StringRes.connectPermissionRequired);
                        builder.setPositiveButton(android.R.string.ok, this::onConnectPermissionOk);
                        builder.setOnDismissListener(BaseOnlineActivity::onConnectDialogDismissed);
                        this.connectPermissionDialog = builder.show();
                    }
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = true;
                    } else {
                        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
                        builder.setTitle(StringRes.permissionRequired);
                        builder.setMessage(StringRes.locationPermissionRequired);
                        builder.setCancelable(false);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                        // Dismissal also finishes, so the screen ends whichever way the location
                        // dialog closes.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                FileLogger.debugFormat("BaseOnlineActivity", "onDismiss() - dialog for location permision required dismissed");
                                finish();
                            }
                        });
                        this.locationDialog = builder.show();
                    }
                    break;
                // Permissions this screen does not request are logged and passed to the
                // superclass.
                default:
                    FileLogger.errorFormat("BaseOnlineActivity", String.format("onRequestPermissionsResult() - Unknown permission %s %sgranted", permission, (grantResult == PackageManager.PERMISSION_GRANTED) ? " " : "not "));
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        }
        FileLogger.debugFormat("BaseOnlineActivity", "onRequestPermissionsResult() - finished");
    }

    /**
     * Runs a chain of checks, and each failing check returns and waits for a later callback:
     * permissions are requested, a missing adapter or missing BLE support finishes, a disabled
     * adapter starts the enable request 4711, and location off (API 23 and up) shows a dialog.
     * Then the service is started if none is published, bound if not yet bound, or, when already
     * bound, synced with the device state.
     */
    @Override
    protected void onResume() {
        FileLogger.debugFormat("BaseOnlineActivity", "onResume()");
        super.onResume();
        paused = false;
        if (!this.checkAndRequestPermissions()) return;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth exists on the machine
        if (bluetoothAdapter == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "onResume() - Bluetooth adapter not supported on the device");
            Toast.makeText(this, StringRes.bluetoothNotSupported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Checks if BLE exists and is enabled on the machine
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            FileLogger.debugFormat("BaseOnlineActivity", "onResume() - BLE not supported on the device");
            Toast.makeText(this, StringRes.bleNotSupported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            FileLogger.debugFormat("BaseOnlineActivity", "onResume() - BluetoothAdapter not enabled, starting activity ACTION_REQUEST_ENABLE");
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 4711);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                FileLogger.debugFormat("BaseOnlineActivity", "onResume() - Location service not enabled");
                showLocationDisabledAlert();
                return;
            }
        }
        // BluetoothLEService an die GUI Activity binden
        serviceIntent = new Intent(this, BluetoothLEService.class);
        // startService keeps the service running after this screen unbinds; it is started only
        // while no service has been published yet.
        if (getBluetoothLEService() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "onResume() - starting BluetoothLEService");
            try {
                startService(serviceIntent);
            } catch (final Exception e) {
                // failures to start the service are ignored
            }
        }
        if (!serviceBound) {
            FileLogger.debugFormat("BaseOnlineActivity", "onResume() - binding BluetoothLEService");
            // BIND_AUTO_CREATE creates the service if needed; a failed bind clears the intent and
            // throws, which stops the screen.
            serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!serviceBound) {
                serviceIntent = null;
                throw new IllegalStateException("BluetoothLEService not bound");
            } else {
                FileLogger.debugFormat("BaseOnlineActivity", "onResume() - BluetoothLEService bound");
                final IntentFilter filter = new IntentFilter();
                filter.addAction("com.example.bblib.BleServiceHelper.ACTION_DAYLOG_AVAILABLE");
                // dayLogReceiver is registered together with the binding and is unregistered in
                // unbindBluetoothLEService.
                registerAppReceiver(dayLogReceiver, filter);
            }
        }
        else {
            // Already bound means onServiceConnected will not run again, so the device state is
            // synced here and the menu redrawn.
            syncConnectionState();
            invalidateOptionsMenu();
            if ((blueDevice != null) && (blueDevice.getState() != DeviceState.Online)) {
                FileLogger.debugFormat("BaseOnlineActivity", "onResume() - device not online: createUI");
                // An offline device gets its pages rebuilt on the next loop pass rather than
                // inside onResume.
                handler.post(this::createUI);
            }
        }
    }

    /**
     * Besides the device, the receiver and binding flags and showValues are written; onCreate
     * reads back only the device.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        FileLogger.debugFormat("BaseOnlineActivity", "onSaveInstanceState() - ");
        // save last state
        savedInstanceState.putBoolean("com.example.bblib.online.BaseOnlineActivity.BROADCAST_RECEIVER_REGISTERED", receiverRegistered);
        savedInstanceState.putBoolean("com.example.bblib.online.BaseOnlineActivity.BOUND_TO_SERVICE", serviceBound);
        savedInstanceState.putBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", showValues);
        if (blueDevice != null) {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onSaveInstanceState() - writing to Bundle=%s", blueDevice));
            savedInstanceState.putParcelable("com.example.bblib.online.BaseOnlineActivity.BLUE_DEVICE", blueDevice);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only three keys have an effect here. A null key is returned at once; the platform sends one
     * when the preferences are cleared. A change to the history line setting drops the pager
     * adapter so createFragment builds a new one even for the same class and device.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key) {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onSharedPreferenceChanged() - Key=%s", key));
        if (key == null) {
            return;
        } else if (key.equals("pref_key_swipeTabs")) {
            final CustomViewPager viewPager = findViewById(ViewIds.viewPager);
            if (viewPager != null) {
                final boolean swipeTabs = prefs.getBoolean("pref_key_swipeTabs", false);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("onSharedPreferenceChanged() - setting viewPager swipeable to %s", swipeTabs));
                viewPager.setSwipeable(swipeTabs);
            }
        } else if (key.equals("pref_key_chartTextsize")) {
            final TabLayout tabLayout = findViewById(ViewIds.tabLayout);
            if (tabLayout != null) {
                styleTabs(tabLayout);
            }
        } else if (key.equals("pref_key_history_as_line2")) {
            if (pagerAdapter != null) {
                pagerAdapter = null;
            }
            if (blueDevice != null) {
                createFragment();
            }
        }
    }

    /**
     * paused is cleared only in onResume, so after the screen has once been paused createUI
     * returns at once here; on the first start paused is false and the pages are built.
     */
    @Override
    protected void onStart() {
        FileLogger.debugFormat("BaseOnlineActivity", "onStart() - ");
        super.onStart();
        createUI();
        FileLogger.debugFormat("BaseOnlineActivity", "onStart() - finished");
    }

    /**
     * Full day read, only in the LorreTec app and only after a TIME reply. It selects log type 1
     * and requests the first LOGENTRY; processDayEntries requests the rest. Each reply holds two
     * entries, so at most 72 replies cover the 144 slots of the ring, and the blue progress bar
     * uses 72 as its maximum.
     */
    public void readDayEntries() {
        FileLogger.debugFormat("BaseOnlineActivity", "readDayEntries() - ");
        if (!getBaseApplication().isLorreTecApp()) {
            return;
        }
        if (deviceTime == null) {
            return;
        }
        // Interested screens are told through a broadcast that the day read began.
        sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_STARTED"));
        dayReadRunning = true;
        dayEntryCount = 0;
        dayEntriesLeft = 72;
        dayReadStartDate = new Date();
        progressBar.setVisibility(View.GONE);
        startProgress(Color.BLUE, 72);
        final byte[] command = CommandBuilder.buildCommandWithArgs(Command.SET_LOG_TYPE, (byte) 1);
        FileLogger.debugFormat("BaseOnlineActivity", String.format("readDayEntries() - command=%s", Arrays.toString(command)));
        getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY, command);
        getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY);
    }

    /**
     * Sets historyReadRunning first so dayLogReceiver ignores announcements meanwhile. Firmware
     * that isVersionAtLeast109 first selects log type 0, and older firmware is read without it.
     * The count is reset before the first LOGENTRY read, and processHistoryEntry requests each
     * further one.
     */
    public void readHistoryEntries() {
        FileLogger.debugFormat("BaseOnlineActivity", "readHistoryEntries() - ");
        historyReadRunning = true;
        sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_STARTED"));
        if (blueDevice.isVersionAtLeast109()) {
            final byte[] command = CommandBuilder.buildCommandWithArgs(Command.SET_LOG_TYPE, (byte) 0);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("readHistoryEntries() - writing bytes to Log characteristic: %s", Arrays.toString(command)));
            getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY, command);
        }
        historyEntryCount = 0;
        getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY);
    }

    /**
     * Removes the GATT receiver, then, if this instance set up the service intent, unbinds and
     * removes dayLogReceiver. With inpStopService the service is stopped and the intent cleared;
     * without it the started service keeps running and the intent is kept.
     */
    protected void unbindBluetoothLEService(boolean inpStopService) {
        // unregister receiver
        unregisterBroadcastReceiver();
        if (serviceIntent != null) {
            FileLogger.debugFormat("BaseOnlineActivity", "unbindBluetoothLEService() - unbind service");
            unbindService(serviceConnection);
            unregisterReceiver(dayLogReceiver);
            if (inpStopService) {
                FileLogger.debugFormat("BaseOnlineActivity", "unbindBluetoothLEService() - stop service");
                stopService(serviceIntent);
                serviceIntent = null;
            }
        }
    }

    /**
     * Safe to call repeatedly: the flag is checked first and is false afterwards in any case.
     */
    protected void unregisterBroadcastReceiver() {
        FileLogger.debugFormat("BaseOnlineActivity", "unregisterBroadcastReceiver() - ");
        if (receiverRegistered) {
            unregisterReceiver(gattReceiver);
        }
        receiverRegistered = false;
    }

    /**
     * When the service reports a connection to another address or no device is set, a device is
     * built from the cached DeviceInfo and the stored name; for an address missing from the cache
     * the old device stays. For example, a recreated screen with blueDevice null picks up the
     * connected device this way.
     */
    protected void syncConnectionState() {
        switch (getBluetoothLEService().getConnectionState()) {
            case STATE_CONNECTED:
                final String aDeviceAddress = getBluetoothLEService().getDeviceAddress();
                if ((blueDevice == null) || !blueDevice.getAddress().equals(aDeviceAddress)) {
                    final String name = prefs.getString("DEVICE_ADDRESS_" + aDeviceAddress, aDeviceAddress);
                    final DeviceInfo deviceInfo = CacheDatabase.getInstance().getDevice(aDeviceAddress);
                    if (deviceInfo != null) {
                        blueDevice = new BleDevice(aDeviceAddress, name, deviceInfo);
                    }
                }
                if (blueDevice != null) {
                    blueDevice.setState(DeviceState.Online);
                }
                break;
            default:
                if (blueDevice != null) {
                    blueDevice.setState(DeviceState.Offline);
                }
        }
    }

    /**
     * The service is shared through a static in BaseApplication; it is null until
     * onServiceConnected and again after onServiceDisconnected.
     */
    protected BluetoothLEService getBluetoothLEService() {
        return BaseApplication.getBluetoothService();
    }

    /**
     * Stored values from 10 up are divided by 10 once, so 20 gives 2 and 31 gives 3 (integer
     * division), while 1 to 9 stay. For a BlueSun device view 2 is returned as 1. Default is 1.
     */
    protected int getOnlineViewType() {
        int viewType = prefs.getInt("de.meltetor.bblib.online.BaseOnlineActivity.OnlineViewType", 1);
        if (viewType >= 10) {
            viewType /= 10;
        }
        if ((blueDevice != null) && (blueDevice.getDeviceType() == DeviceType.BlueSun) && (viewType == 2)) {
            viewType = 1;
        }
        return viewType;
    }

    /**
     * Stores the raw new type, checks the navigation item, takes its title for the action bar,
     * tells the backup manager and rebuilds through createUI.
     */
    protected void onViewTypeSelected(final MenuItem item, final int inpNewViewType) {
        navigationView.setCheckedItem(item);
        getSupportActionBar().setTitle(item.getTitle());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("de.meltetor.bblib.online.BaseOnlineActivity.OnlineViewType", inpNewViewType);
        editor.apply();
        getBaseApplication().getBackupManager().dataChanged();
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onViewTypeSelected() - view type is %s", inpNewViewType));
        createUI();
    }

    /**
     * Dispatches one characteristic reply. Name, PnP id and firmware each add one to infoReadCount
     * and retry saveDeviceInfo and checkForUpdate, TIME schedules the history read, and LOGENTRY
     * feeds the history or day chain. Characteristics not listed are ignored.
     */
    private void processData(final UUID uuid, final byte[] rawData) {
        final CharacteristicIdentifier characteristic = CharacteristicIdentifier.fromUuid(uuid);
        switch (characteristic) {
            case CONSOLE_READ: {
                // The bytes are decoded with the platform default charset, which is UTF-8 on
                // Android.
                final String consoleText = new String(rawData);
                FileLogger.verbose("BaseOnlineActivity", String.format("processData() - from console=%s", consoleText.replace("\n", "|")));
                // debug console, nur wenn explizit eingeschalten
                if (FileLogger.isDebugEnabled()) {
                    if (consoleLine == null) {
                        consoleLine = new StringBuilder();
                    }
                    consoleLine.append(consoleText);
                    final String s = consoleLine.toString();
                    // String.split drops trailing empty strings, so a chunk ending in a newline
                    // leaves its last line buffered. For chunks "ab\ncd" and "e\n", "ab" is logged
                    // first; "cde\n" then splits into one part and stays buffered until a later
                    // newline.
                    final String[] split = s.split("\n");
                    if (split.length > 1) {
                        // alle bis auf letze Zeile loggen (zum anhängen)
                        for (int i = 0; i < split.length - 1; i++) {
                            ConsoleLog.log(split[i]);
                        }
                        // letze Zeile in Puffer übernehmen
                        consoleLine = new StringBuilder(split[split.length - 1]);
                        if (s.endsWith("\n")) {
                            consoleLine.append("\n");
                        }
                    }
                }
                if (consoleBuffer == null) {
                    consoleBuffer = new StringBuilder();
                }
                consoleBuffer.append(consoleText);
                // While the buffer starts with ERROR, the whole buffer is logged again with each
                // further chunk until it ends in "OK\n".
                if (consoleBuffer.toString().startsWith("ERROR")) {
                    FileLogger.errorFormat("BaseOnlineActivity", String.format("processData() - %s", consoleBuffer.toString()));
                }
                if (consoleBuffer.toString().endsWith("OK\n")) {
                    FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - Mem=%n%s", consoleBuffer.toString()));
                    consoleBuffer = null;
                }
                break;
            }
            case SETTINGS_BB: {
                // The first settings read per address is kept as a default XML file, and the
                // connection id is taken from the config info.
                final BatterySettings settings = new BatterySettings(rawData);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - Settings=%s", settings));
                saveDefaultSettings(settings);
                blueDevice.setConnectionId(settings.getConfigInfo());
            }
            break;
            case DEVICE_NAME:
                String deviceName = new String(rawData);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - DeviceName=%s", deviceName));
                infoReadCount++;
                // A name starting with "BASIC#" opens the device update dialog and skips storing
                // the name, saving and the update check.
                if (deviceName.startsWith("BASIC#")) {
                    showUpdateDeviceDialog(blueDevice.getAddress());
                } else {
                    blueDevice.setName(deviceName);
                    setStatusText(StringRes.statusDeviceNameRead);
                    saveDeviceInfo();
                    checkForUpdate();
                }
                break;
            case PNP_ID:
                // BigInteger with signum 1 reads the bytes as unsigned, and %014x pads to 14 hex
                // digits, two per byte for up to 7 bytes, so a leading byte 0x01 keeps its "01".
                String pnpId = String.format("%014x", new BigInteger(1, rawData));
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - PnP ID=%s", pnpId));
                infoReadCount++;
                // The model is read before setPnp so a change caused by the new PnP id can be
                // detected below.
                DeviceModel model = blueDevice.getModel();
                blueDevice.setPnp(pnpId);
                setStatusText(StringRes.statusPnpIdRead);
                saveDeviceInfo();
                checkForUpdate();
                // The pages were built before the model was known: a new model gets its own (as
                // createUI, not while paused).
                if (!paused && blueDevice.getModel() != model) {
                    removeValueFragment();
                    pagerAdapter = null;
                    createUI();
                }
                break;
            case FIRMWARE_REVISION:
                String firmwareRevision = new String(rawData);
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - firmware revision=%s", firmwareRevision));
                infoReadCount++;
                blueDevice.setFirmware(firmwareRevision);
                // no further read if not bb
                if (blueDevice.getDeviceType() == DeviceType.LorreTec) {
                    prepareSettingsRead();
                    getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.SETTINGS_BB);
                }
                setStatusText(StringRes.statusFirmwareRead);
                saveDeviceInfo();
                checkForUpdate();
                break;
            case TIME:
                deviceTime = new TimeOfDay(rawData);
                int currentSecondOfDay = TimeOfDay.currentSecondOfDay();
                // diff is the device second of day minus the phone second of day; over 3 s either
                // way the phone time is written. Across midnight, device 23:59:59 against phone
                // 00:00:01 gives -86398, which also triggers the write.
                int diff = deviceTime.getTimeOfDaySecond() - currentSecondOfDay;
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - time from device=%s, time difference=%d", deviceTime, diff));
                if (Math.abs(diff) > 3) {
                    FileLogger.debugFormat("BaseOnlineActivity", String.format("processData() - time difference %d is too large, time will be set.", diff));
                    getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.TIME, new TimeOfDay().toBytes());
                }
                long start_delay = 2000;
                // This is the number of seconds past the last full ten minutes. At 12:09:30 the
                // second of day is 43770, and 43770 % 600 = 570.
                int sec_past_ten_minutes = currentSecondOfDay % 600;
                FileLogger.debugFormat("BaseOnlineActivity",
                        String.format("processData() - Sekunden nach den letzten vollen 10 Minuten=%d; ", sec_past_ten_minutes));
                // At 12:09:30 the value is 570, above 540, so the delay is 2000 + 40 × 1000 =
                // 42000 ms and the read starts at 12:10:12. At 540 or below it starts 2 s after
                // the reply.
                if (sec_past_ten_minutes > 540) {
                    start_delay = start_delay + (610 - sec_past_ten_minutes) * 1000L;
                    FileLogger.debugFormat("BaseOnlineActivity",
                            String.format("processData() - Das Auslesen der History wird um %d Sekunden verschoben; ",
                                    610 - sec_past_ten_minutes));
                }
                // read the history 2 s later, or 10 s after the next full ten minutes when these are close
                handler.postDelayed(() -> startHistoryReadAfterSync(), start_delay);
                break;
            case LOGENTRY:
                // The type of the first parsed entry decides between the history chain and the day
                // chain.
                final Entry[] entries = EntryParser.parse(rawData);
                if (entries[0] instanceof HistoryEntry) {
                    processHistoryEntry(entries);
                } else if (entries[0] instanceof DayEntry) {
                    processDayEntries(entries);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entries with an average battery voltage of 2.0 V or less are skipped as invalid. A full read
     * dates entries from dayReadStartDate and deviceTime, and a single announced log dates them
     * from wall time, before the entry is saved when new.
     */
    private void processDayEntry(final DayEntry dayEntry) {
        FileLogger.verbose("BaseOnlineActivity", String.format("processDayEntry() - tmpDayEntry=%s", dayEntry));
        if (dayEntry.getBatteryAvgVoltage() > 2.0F) {
            // The verbose line above has already printed the entry, so this debug line prints it
            // only when verbose is off.
            if (!FileLogger.isVerboseEnabled() && FileLogger.isDebugEnabled()) {
                FileLogger.debugFormat("BaseOnlineActivity", String.format("processDayEntry() - tmpDayEntry=%s", dayEntry));
            }
            final Date startDate = dayReadStartDate;
            if (startDate == null) {
                dayEntry.updateTimeFromWallTime();
            } else {
                dayEntry.setTimeFromReference(startDate, deviceTime);
            }
            FileLogger.debugFormat("BaseOnlineActivity", String.format("processDayEntry() - adjusted tmpDayEntry=%s", dayEntry));
            final boolean isNew = updateDayEntryDatabase(dayEntry, dayLogPending);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("processDayEntry() - DayEntry is new=%s", isNew));
            // A second new entry in one reply is logged as a warning; the entry is already saved
            // either way.
            if (isNew && newDayEntryExists) {
                FileLogger.warningFormat("BaseOnlineActivity", "processDayEntry() - new Entry after a previous existing new entry");
            }
        } else {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("processDayEntry() - invalid voltage %f", dayEntry.getBatteryAvgVoltage()));
        }
    }

    /**
     * Handles one reply of two day entries and decides whether to request another. A full read
     * starting at 72 goes on after the first reply (71 left) and finishes after the 72nd (0 left).
     * A single announced log goes from 1 to 0 and finishes at once, without the broadcast because
     * dayLogPending is set. Read-all ignores the new-entry flags.
     */
    private void processDayEntries(final Entry[] inpEntries) {
        newDayEntryExists = false;
        dayEntryFlag = false;
        processDayEntry((DayEntry) inpEntries[0]);
        processDayEntry((DayEntry) inpEntries[1]);
        // The animated setProgress(int, boolean) exists from API 24 (N); older systems use the
        // plain form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progressBar.setProgress(dayEntryCount);
        } else {
            progressBar.setProgress(dayEntryCount, true);
        }
        // Progress is set before the increment, so the first reply shows 0.
        dayEntryCount++;
        if (--dayEntriesLeft > 0 && !dayLogPending && (BaseApplication.isReadAllDayEntries() || !newDayEntryExists && !dayEntryFlag)) {
            // step back two entries in the ring of 144 day log entries
            dayLogIndex -= 2;
            if (dayLogIndex < 0) {
                dayLogIndex += 144;
            }
            getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY);
            return;
        }
        onDayEntryReadFinished(!dayLogPending);
    }

    /**
     * Optionally clears the device log, deletes cached days older than the kept day count (default
     * 7), hides the progress bar and clears dayReadRunning so announcements are accepted again.
     * With 7, days before now minus 7 days are removed for this address.
     */
    private void onDayEntryReadFinished(final boolean inpSendBroadcast) {
        FileLogger.debugFormat("BaseOnlineActivity", "onDayEntryReadFinished() - ");
        final boolean deleteHistoryEntries = prefs.getBoolean("pref_key_deleteLogEntries", false);
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onDayEntryReadFinished() - deleteHistoryEntries=%s", deleteHistoryEntries));
        if (deleteHistoryEntries) {
            getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY, CommandBuilder.buildCommand(Command.CLEAR_LOG));
        }
        final int keepDays = prefs.getInt("pref_key_keepDaydataDays", 7);
        final Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_YEAR, -keepDays);
        CacheDatabase.getInstance().deleteOldDays(blueDevice.getAddress(), limit.getTime());
        if (inpSendBroadcast) {
            sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_DAY_READ_FINISHED"));
        }
        progressBar.setVisibility(View.GONE);
        dayReadRunning = false;
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onDayEntryReadFinished() - %d entries read from Device=%s", dayEntryCount, blueDevice));
    }

    /**
     * The flag prevents a second registration of the same receiver.
     */
    private void registerBroadcastReceiver() {
        FileLogger.debugFormat("BaseOnlineActivity", "registerBroadcastReceiver() - ");
        if (!receiverRegistered) {
            registerAppReceiver(gattReceiver, BluetoothLEService.gattIntentFilter());
        }
        receiverRegistered = true;
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // From API 33 the receiver is registered as not exported, below it with a signature
        // permission that only this app holds, so broadcasts from other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * Writes the first settings read per address to LorreTec-<address>-DefaultSettings.xml in the
     * app's external files folder; later reads leave an existing file unchanged. Write errors are
     * logged only.
     */
    private void saveDefaultSettings(final BatterySettings inpSettings) {
        FileLogger.debugFormat("BaseOnlineActivity", "saveDefaultSettings() - ");
        final File settingsFile = new File(getExternalFilesDir(null),
                String.format("LorreTec-%s-DefaultSettings.xml", blueDevice.getAddress()));
        // wenn die datei da ist, dann nicht mehr übergehen
        if (settingsFile.exists()) {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("saveDefaultSettings() - file %s already exists, doing nothing", settingsFile));
            return;
        }
        // try-with-resources closes the PrintWriter and FileWriter even when writing fails.
        try (final FileWriter fw = new FileWriter(settingsFile, false);
             final PrintWriter writer = new PrintWriter(fw, true);) {
            BackupSettingsXml.writeSettings(inpSettings, writer);
        } catch (final IOException e) {
            FileLogger.error("BaseOnlineActivity", "", e);
        }
    }

    /**
     * Runs after each of the three info replies but goes on only when all have arrived, the PnP id
     * has set a known model, firmware and version exist and the device is online. Then it
     * refreshes the status, stores the address as last connected and saves the DeviceInfo that
     * startScan and syncConnectionState later read from the cache.
     */
    private void saveDeviceInfo() {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("saveDeviceInfo() - BlueDevice=%s", blueDevice));
        if (infoReadCount < 3) {
            FileLogger.debugFormat("BaseOnlineActivity", "saveDeviceInfo() - not all infos read from device, doing nothing");
            return;
        }
        if (blueDevice.getModel() == DeviceModel.UNKNOWN) {
            FileLogger.debugFormat("BaseOnlineActivity", "saveDeviceInfo() - DeviceModel not set, doing nothing");
            return;
        }
        if (blueDevice.getFirmware() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "saveDeviceInfo() - firmware revision not set, doing nothing");
            return;
        }
        if (blueDevice.getVersion() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "saveDeviceInfo() - version not set, doing nothing");
            return;
        }
        if (blueDevice.getState() != DeviceState.Online) {
            FileLogger.debugFormat("BaseOnlineActivity", "saveDeviceInfo() - device not online, doing nothing");
            return;
        }
        updateStatusView();
        saveLastConnectedDevice();
        final DeviceInfo deviceInfo = blueDevice.toDeviceInfo();
        CacheDatabase.getInstance().saveDevice(deviceInfo);
        FileLogger.debugFormat("BaseOnlineActivity", String.format("saveDeviceInfo() - saved %s", deviceInfo));
    }

    /**
     * Rebuilds the header name, status line, pages and menu; it does nothing while paused or while
     * no device with an address is set.
     */
    public void createUI() {
        FileLogger.debugFormat("BaseOnlineActivity", "createUI() - ");
        if (paused) {
            FileLogger.debugFormat("BaseOnlineActivity", "createUI() - activity is in pause state. Doing nothing");
            return;
        }
        if ((blueDevice == null) || (blueDevice.getAddress() == null)) {
            FileLogger.debugFormat("BaseOnlineActivity", "createUI() - no BlueDevice set");
            return;
        }
        deviceNameView.setText(blueDevice.getDisplayName());
        updateStatusView();
        createFragment();
        // Menu neu zeichnen
        invalidateOptionsMenu();
    }

    /**
     * Runs from onServiceConnected. A device already online is only wired to the receiver and
     * drawn; otherwise a direct connect is tried, and anything else opens the scan activity for
     * result 333.
     */
    protected void startScan() {
        FileLogger.debugFormat("BaseOnlineActivity", "startScan() - ");
        syncConnectionState();
        if ((blueDevice != null) && (blueDevice.getState() == DeviceState.Online)) {
            FileLogger.debugFormat("BaseOnlineActivity", "startScan() - already connected");
            registerBroadcastReceiver();
            // Menu neu zeichnen
            invalidateOptionsMenu();
            // UI neu machen
            createUI();
        } else {
            scanOnStart = prefs.getBoolean("pref_key_scanOnStart", true);
            lastConnectedDevice = prefs.getString("LAST_CONNECTED_DEVICE", null);
            boolean bB_Plus_App = getBaseApplication().isLorreTecApp();
            FileLogger.debugFormat("BaseOnlineActivity", String.format("startScan() - ScanOnStart=%s, LastConnectedDevice=%s, isLorreTecPlus=%s", scanOnStart, lastConnectedDevice, bB_Plus_App));
            // A direct connect happens only when scan on start is off, a last device is stored,
            // this is the LorreTec app, and the device is in the cache.
            if (!scanOnStart && (lastConnectedDevice != null) && bB_Plus_App) {
                FileLogger.debugFormat("BaseOnlineActivity", "startScan() - ");
                String name = prefs.getString("DEVICE_ADDRESS_" + lastConnectedDevice, lastConnectedDevice);
                DeviceInfo info = CacheDatabase.getInstance().getDevice(lastConnectedDevice);
                if (info != null) {
                    // Notifications are subscribed before the connect request so the first updates
                    // after connecting are not missed.
                    blueDevice = new BleDevice(lastConnectedDevice, name, info);
                    registerBroadcastReceiver();
                    addNotifications();
                    // request connection
                    FileLogger.debugFormat("BaseOnlineActivity", "startScan() - Connect request result=" +
                            getBluetoothLEService().connect(blueDevice.getAddress(), true, true));
                    // Menu neu zeichnen
                    invalidateOptionsMenu();
                    // UI neu machen
                    createUI();
                    return;
                }
            }
            FileLogger.debugFormat("BaseOnlineActivity", "startScan() - starting device scan activity");
            startActivityForResult(new Intent(this, getScanActivityClass()), 333);
        }
    }

    /**
     * Posted by connectDevice through the handler; it subscribes notifications and then asks the
     * service to connect.
     */
    private void requestConnection() {
        addNotifications();
        // request connection
        FileLogger.debugFormat("BaseOnlineActivity", "connectDevice() - Connect request result=" + getBluetoothLEService().connect(blueDevice.getAddress(), true, false));
    }

    /**
     * Tears the session down before the scan: it cancels reconnects, drops the GATT receiver,
     * closes the service connection and removes the value page and pager fragments, then opens the
     * scan activity for result 333.
     */
    protected void startScanActivity() {
        FileLogger.debugFormat("BaseOnlineActivity", "startScanActivity() - ");
        part1Newer = false;
        cancelReconnectTask();
        unregisterBroadcastReceiver();
        if (getBluetoothLEService() != null) {
            getBluetoothLEService().close();
        }
        if (valueFragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(valueFragment);
            fragmentTransaction.commit();
            valueFragment = null;
            if (pagerAdapter != null) {
                pagerAdapter.clearFragments();
                pagerAdapter = null;
            }
        }
        startActivityForResult(new Intent(BaseOnlineActivity.this, getScanActivityClass()), 333);
    }

    /**
     * Only logs when the service is still missing 100 ms later; nothing retries the connect.
     */
    private void logIfServiceMissing() {
        if (getBluetoothLEService() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "connectDevice.run() - BluetoothLEService is null, aborting");
        }
    }

    /**
     * Called when the update menu item is selected.
     */
    protected abstract void showUpdateOptions();

    /**
     * Called with false from the update dialog shown for a "BASIC#" device name.
     */
    protected abstract void startFirmwareUpdate(boolean isExpert);

    /**
     * Used for initialization, for the LorreTec app checks and for the backup manager.
     */
    protected abstract BaseApplication getBaseApplication();

    /**
     * Started for result 333 by startScan and startScanActivity.
     */
    protected abstract Class<? extends BaseDeviceScanActivity> getScanActivityClass();

    /**
     * Started for result 4713 from the navigation drawer with the current device.
     */
    protected abstract Class<? extends BaseDeviceSettingsActivity> getDeviceSettingsActivityClass();

    protected abstract Class<? extends BaseGeneralSettingsActivity> getGeneralSettingsActivityClass();

    /**
     * Called before the SETTINGS_BB read when a LorreTec device answers with its firmware; its
     * result is not used here.
     */
    protected abstract boolean prepareSettingsRead();

    protected void showMessage(int what) {
        AppDialogs.showDialogResource(this, what);
    }

    /**
     * Non-cancelable, so one of three buttons must close it: search for a device, start the
     * update, or finish the screen.
     */
    protected void showUpdateDeviceDialog(final String inpOldDeviceAddress) {
        FileLogger.debugFormat("BaseOnlineActivity", "showUpdateDeviceDialog() - ");
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setMessage(StringRes.updateDeviceMessage);
        builder.setCancelable(false);
        builder.setNegativeButton(StringRes.searchDevice, this::onSearchDeviceClicked);
        builder.setPositiveButton(StringRes.startUpdate, this::onUpdateClicked);
        builder.setNeutralButton(StringRes.finishApp, this::onUpdateDeclined);
        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Runs from the delayed post in the TIME handling; clearing dayLogPending lets a later day
     * read run as a full read.
     */
    private void startHistoryReadAfterSync() {
        dayLogPending = false;
        readHistoryEntries();
    }

    /**
     * OK on the denied scan permission dialog ends the screen, since scanning cannot work without
     * it.
     */
    private void onScanPermissionOk(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    private void onConnectPermissionOk(DialogInterface dialog, int id) {
        dialog.cancel();
        finish();
    }

    /**
     * From API 31 it needs scan and then connect, and older systems need fine location; only one
     * permission is requested at a time, with code 4710. It returns false while a request is out,
     * which makes onResume stop. For example, with scan granted but connect missing, connect is
     * requested, and after the grant the next onResume passes both checks.
     */
    private boolean checkAndRequestPermissions() {
        FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and up location is treated as granted, and below it scan and connect are.
            locationPermissionGranted = true;
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - BluetoothScan granted");
                scanPermissionGranted = true;
            }
            if (!scanPermissionGranted) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - requesting permission BluetoothScan");
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_SCAN},
                        4710);
                return false;
            }
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - BluetoothConnect granted");
                connectPermissionGranted = true;
            }
            if (!connectPermissionGranted) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - requesting permission BluetoothConnect");
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                        4710);
                return false;
            }
        } else {
            scanPermissionGranted = true;
            connectPermissionGranted = true;
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - AccessFineLocation granted");
                locationPermissionGranted = true;
            }
            if (!locationPermissionGranted) {
                FileLogger.debugFormat("BaseOnlineActivity", "checkAndRequestPermissions() - requesting permission fine location");
                androidx.core.app.ActivityCompat.requestPermissions(BaseOnlineActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        4710);
                return false;
            }
        }
        return true;
    }

    /**
     * Closes the update dialog and opens a new device search.
     */
    private void onSearchDeviceClicked(final DialogInterface dialog, final int which) {
        updateDialog.dismiss();
        FileLogger.debugFormat("BaseOnlineActivity", "showUpdateDeviceDialog.onClick() - starting device search");
        startScanActivity();
    }

    private void onUpdateClicked(final DialogInterface dialog, final int which) {
        updateDialog.dismiss();
        FileLogger.debugFormat("BaseOnlineActivity", "showUpdateDeviceDialog.onClick() - starting update");
        startFirmwareUpdate(false);
    }

    private void onUpdateDeclined(final DialogInterface dialog, final int which) {
        updateDialog.dismiss();
        FileLogger.debugFormat("BaseOnlineActivity", "showUpdateDeviceDialog.onClick() - finishing app");
        finish();
    }

    /**
     * The stored address lets startScan connect directly next time; the backup manager is told
     * that preferences changed.
     */
    private void saveLastConnectedDevice() {
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.putString("LAST_CONNECTED_DEVICE", blueDevice.getAddress());
        sharedPrefsEditor.apply();
        getBaseApplication().getBackupManager().dataChanged();
    }

    /**
     * Compares version strings from bundled assets with the device values using String.compareTo,
     * which is lexicographic: "1.05" counts as newer than "1.04". A debug switch replaces the part
     * 1 asset value with a fixed string. Part 2 drops a leading "V" from the asset, so "V2.05" is
     * compared as "2.05", and it counts as newer when the device has no version.
     */
    private void checkForUpdate() {
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - BlueDevice=%s", blueDevice));
        if (infoReadCount < 3) {
            FileLogger.debugFormat("BaseOnlineActivity", "checkForUpdate() - not all infos read from device, doing nothing");
            return;
        }
        if (blueDevice.getModel() == DeviceModel.UNKNOWN) {
            FileLogger.debugFormat("BaseOnlineActivity", "checkForUpdate() - DeviceModel unknown or not present, doing nothing");
            return;
        }
        if (blueDevice.getFirmware() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "checkForUpdate() - firmware revision not set, doing nothing");
            return;
        }
        if (blueDevice.getVersion() == null) {
            FileLogger.debugFormat("BaseOnlineActivity", "checkForUpdate() - version not set, doing nothing");
            return;
        }
        if (blueDevice.getState() != DeviceState.Online) {
            FileLogger.debugFormat("BaseOnlineActivity", "checkForUpdate() - device not online, doing nothing");
            return;
        }
        // part1 Updatecheck
        String newPart1VersionFile = BackupSettingsXml.basicFilePath(blueDevice.getDeviceType(), blueDevice.getModel()) + ".version";
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 1 new version file=%s", newPart1VersionFile));
        String newPart1String = BackupSettingsXml.readAsset(newPart1VersionFile, getAssets());
        String actPart1String = blueDevice.getFirmware();
        if (BaseApplication.isForcePart1Update()) {
            FileLogger.errorFormat("BaseOnlineActivity", "!!!Part 1 new version set to 22222222222222 for Debugging and Testing!!!");
            newPart1String = "22222222222222";
        }
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 1 act version=%s", actPart1String));
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 1 new version=%s", newPart1String));
        // The device firmware is non-null here because of the check above, so compareTo never gets
        // null; a missing asset gives false.
        part1Newer = ((newPart1String != null) && (newPart1String.compareTo(actPart1String) > 0));
        String newPart2VersionFile = BackupSettingsXml.filePath(blueDevice.getDeviceType(), blueDevice.getModel()) + ".version";
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 2 new version file=%s", newPart2VersionFile));
        String newPart2String = BackupSettingsXml.readAsset(newPart2VersionFile, getAssets());
        if ((newPart2String != null) && newPart2String.startsWith("V")) {
            newPart2String = newPart2String.substring(1);
        }
        String actPart2String = blueDevice.getVersion();
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 2 act version=%s", actPart2String));
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 2 new version=%s", newPart2String));
        part2Newer = ((newPart2String != null) && ((actPart2String == null) || (newPart2String.compareTo(actPart2String) > 0)));
        FileLogger.debugFormat("BaseOnlineActivity", String.format("checkForUpdate() - part 1 newer=%s, part 2 newer=%s", part1Newer, part2Newer));
        // Menu neu zeichnen
        invalidateOptionsMenu();
    }

    /**
     * cancel(true) interrupts a running doInBackground; dropping the reference lets the next
     * reconnect start fresh.
     */
    protected void cancelReconnectTask() {
        if (reconnectTask != null) {
            // dispose task
            reconnectTask.cancel(true);
            reconnectTask = null;
        }
    }

    /**
     * Exit with disconnect stops the service through unbindBluetoothLEService(true), which ends
     * the device connection with the screen.
     */
    private void onExitWithDisconnect(DialogInterface dialog, int id) {
        FileLogger.debugFormat("BaseOnlineActivity", "onNavigationItemSelected() - exit with disconnect");
        cancelReconnectTask();
        unbindBluetoothLEService(true);
        finish();
    }

    /**
     * Plain exit cancels reconnects only; onDestroy then unbinds, and the started service keeps
     * running.
     */
    private void onExitApp(DialogInterface dialog, int id) {
        FileLogger.debugFormat("BaseOnlineActivity", "onNavigationItemSelected() - finish app");
        cancelReconnectTask();
        finish();
    }

    /**
     * Non-cancelable, so back or outside touches cannot close it without a choice.
     */
    private void showExitDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle(StringRes.exitTitle);
        builder.setMessage(StringRes.exitMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(StringRes.exitWithDisconnect, this::onExitWithDisconnect);
        builder.setNegativeButton(StringRes.exitApp, this::onExitApp);
        builder.setNeutralButton(StringRes.exitCancel, BaseOnlineActivity::onExitCancel);
        builder.create().show();
    }

    /**
     * Gives every tab one inflated TextView, reused later, with the text size from preferences
     * (default 14, in sp). The bar height is (textSize + 3) × ydpi / 160 pixels, doubled: size 14
     * at ydpi 320 gives 34, so the bar is 68 px high.
     */
    @SuppressLint("InflateParams")
    protected void styleTabs(TabLayout viewPagerTabs) {
        final int textSize = prefs.getInt("pref_key_chartTextsize", 14);
        for (int i = 0; i < viewPagerTabs.getTabCount(); i++) {
            final TabLayout.Tab tab = viewPagerTabs.getTabAt(i);
            TextView view = (TextView) tab.getCustomView();
            if (view == null) {
                view = (TextView) LayoutInflater.from(BaseOnlineActivity.this).inflate(ChartSettings.tabText, null);
                tab.setCustomView(view);
            }
            view.setTextSize(textSize);
            view.setText(tab.getText());
        }
        // berechne tabshost Höhe neu
        final float dpiY = this.getResources().getDisplayMetrics().ydpi;
        final int tabIndicatorHeight = Math.round((textSize + 3) * (dpiY / 160f));
        FileLogger.debugFormat("BaseOnlineActivity", String.format("createPagerAdapter() - textSize=%d, height=%d", textSize, tabIndicatorHeight));
        ViewGroup.LayoutParams layoutParams = viewPagerTabs.getLayoutParams();
        layoutParams.height = tabIndicatorHeight * 2;
        viewPagerTabs.setLayoutParams(layoutParams);
    }

    /**
     * Connected maps to the connected text; every other state shows plain disconnected, or
     * disconnected since lastDisconnectDate once a disconnect was seen.
     */
    private String getConnectionStateText(final BluetoothLEService.ConnectionState inpConnectionState) {
        switch (inpConnectionState) {
            case STATE_CONNECTED:
                return getString(StringRes.stateConnected);
            default:
                if (lastDisconnectDate == null) {
                    return getString(StringRes.stateDisconnected);
                } else {
                    return getString(StringRes.stateDisconnectedSince, lastDisconnectDate);
                }
        }
    }

    /**
     * Without a bound service the status line is left unchanged.
     */
    private void updateStatusView() {
        if (getBluetoothLEService() != null) setStatusText((getConnectionStateText(getBluetoothLEService().getConnectionState())));
    }

    private void setStatusText(final String inpText) {
        statusView.setText(inpText);
    }

    /**
     * The stored tab index defaults to 0 when no tab has been saved for this key.
     */
    private int getSelectedTab() {
        return prefs.getInt(getSelectedTabKey(), 0);
    }

    private void setStatusText(final int inpId) {
        statusView.setText(inpId);
    }

    /**
     * The key holds the model name and the current view type, e.g. "...SelectedTab|BB20|3" for
     * model BB20 in view 3, so each model and view keeps its own tab.
     */
    private String getSelectedTabKey() {
        return "de.meltetor.bblib.online.BaseOnlineActivity.SelectedTab|" + blueDevice.getModel().name() + "|" + getOnlineViewType();
    }

    /**
     * Offers CSV files to pick. When an activity resolves the vendor pick action, the chooser is
     * built on it with GET_CONTENT as an extra choice; otherwise only GET_CONTENT is offered. The
     * request code follows the view type so onActivityResult starts the right import, and a
     * missing file manager shows a toast.
     */
    private void openFilePicker() {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/csv");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // creating intent for Samsung file manager
        final Intent intent2 = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        intent2.putExtra("CONTENT_TYPE", "text/csv");
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        Intent chooserIntent;
        if (getPackageManager().resolveActivity(intent2, 0) != null) {
            // it is device with samsung file manager
            chooserIntent = Intent.createChooser(intent2, "Open file");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        } else {
            chooserIntent = Intent.createChooser(intent, "Open file");
        }
        try {
            int requestCodeForChooseFile = 0;
            switch (getOnlineViewType()) {
                case 1:
                    requestCodeForChooseFile = 5911;
                    break;
                case 2:
                    requestCodeForChooseFile = 5912;
                    break;
                case 3:
                    requestCodeForChooseFile = 5913;
                    break;
            }
            startActivityForResult(chooserIntent, requestCodeForChooseFile);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes the data of the current view to a CSV in the export folder of the external cache and
     * shares it when done. The name comes from a string resource with the display name minus
     * colons and the time stamp, so "AA:BB:CC" becomes "AABBCC".
     */
    private void exportData() {
        FileLogger.debugFormat("BaseOnlineActivity", "exportData() - ");
        final File exportCacheDir = new File(getExternalCacheDir(), "export");
        exportCacheDir.mkdirs();
        switch (getOnlineViewType()) {
            case 1:
                final File currentFile = new File(exportCacheDir, getString(StringRes.exportCurrentFileName,
                        blueDevice.getDisplayName().replace(":", ""), fileNameDateFormat.format(new Date())) + ".csv");
                // Each share task is extended so that onPostExecute, which runs on the main thread
                // after the file is written, starts the share.
                final CurrentDataShareTask currentShareTask = new CurrentDataShareTask(this, blueDevice, currentFile, progressBar) {
                    @Override
                    protected void onPostExecute(Integer lines) {
                        super.onPostExecute(lines);
                        // The share starts once the file is written.
                        shareExportedFile(StringRes.exportCurrentSubject, StringRes.exportCurrentText, currentFile);
                    }
                };
                currentShareTask.execute();
                break;
            case 2:
                final File dayFile = new File(exportCacheDir, getString(StringRes.exportDayFileName,
                        blueDevice.getDisplayName().replace(":", ""), fileNameDateFormat.format(new Date())) + ".csv");
                final DayDataShareTask dayShareTask = new DayDataShareTask(this, blueDevice, dayFile, progressBar) {
                    @Override
                    protected void onPostExecute(Integer lines) {
                        super.onPostExecute(lines);
                        shareExportedFile(StringRes.exportDaySubject, StringRes.exportDayText, dayFile);
                    }
                };
                dayShareTask.execute();
                break;
            case 3:
                final File historyFile = new File(exportCacheDir, getString(StringRes.exportHistoryFileName,
                        blueDevice.getDisplayName().replace(":", ""), fileNameDateFormat.format(new Date())) + ".csv");
                final HistoryShareTask historyShareTask = new HistoryShareTask(this, blueDevice, historyFile, progressBar) {
                    @Override
                    protected void onPostExecute(Integer lines) {
                        super.onPostExecute(lines);
                        shareExportedFile(StringRes.exportHistorySubject, StringRes.exportHistoryText, historyFile);
                    }
                };
                historyShareTask.execute();
                break;
        }
    }

    /**
     * Turns the file into a content Uri with the authority package name plus ".fileprovider",
     * which has to match the provider declared for the app, then sends subject, text and stream as
     * text/csv.
     */
    private void shareExportedFile(final int inpSubjectStringResId, final int inpBodyStringResId, final File inpFile) {
        FileLogger.debugFormat("BaseOnlineActivity", "exportData() - ");
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", inpFile);
        String title = getString(inpSubjectStringResId, blueDevice.getDisplayName());
        String textToSend = getString(inpBodyStringResId, blueDevice.getDisplayName());
        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setType("text/csv")
                .setSubject(title)
                .setText(textToSend)
                .setStream(uri)
                .getIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_TEXT, textToSend);
        // grant read access to every app that can handle the share intent
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("exportCurrentData() - granted permission for file=%s to package=%s", inpFile, packageName));
        }
        startActivity(shareIntent);
    }

    /**
     * Resets the bar to 0, sets its maximum and tint and shows it: blue with 72 for the day read,
     * magenta with maxDay for the history read.
     */
    private void startProgress(final int inpColor, final int inpCountEntries) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progressBar.setProgress(0);
        } else {
            progressBar.setProgress(0, true);
        }
        progressBar.setMax(inpCountEntries);
        progressBar.setVisibility(View.VISIBLE);
        ColorStateList list = ColorStateList.valueOf(inpColor);
        progressBar.setProgressTintList(list);
    }

    /**
     * Handles the first entry of one reply. maxDay from that entry sets the length of the read:
     * with 30, replies 1 to 30 are stored and the 30th finishes the read. A first reply with 0
     * finishes at once, and a missing maxDay only clears the running flag, without pruning,
     * broadcast or day read.
     */
    private void processHistoryEntry(final Entry[] inpEntries) {
        final HistoryEntry aTmpHistoryEntry = (HistoryEntry) inpEntries[0];
        FileLogger.debugFormat("BaseOnlineActivity", String.format("processHistoryEntry() - tmpHistoryEntry=%s", aTmpHistoryEntry));
        if (aTmpHistoryEntry.getMaxDay() == null) { historyReadRunning = false; return; }
        int maxEntries = aTmpHistoryEntry.getMaxDay();
        if (historyEntryCount == 0) {
            if (maxEntries == 0) {
                onHistoryEntryReadFinished(true);
                return;
            }
            startProgress(Color.MAGENTA, maxEntries);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            progressBar.setProgress(historyEntryCount);
        } else {
            progressBar.setProgress(historyEntryCount, true);
        }
        updateHistoryEntryDatabase(aTmpHistoryEntry);
        historyEntryCount++;
        if (historyEntryCount >= maxEntries) {
            progressBar.setVisibility(View.GONE);
            onHistoryEntryReadFinished(true);
            return;
        }
        getBluetoothLEService().readCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY);
    }

    /**
     * Prunes cached hours for this address with the limit from preferences (default 60), sends the
     * finish broadcast and clears historyReadRunning. Firmware that isVersionAtLeast204, or a BB20
     * model, goes on to readDayEntries, which itself needs the LorreTec app and a device time.
     * Otherwise the optional log clearing happens here, since no day read follows.
     */
    private void onHistoryEntryReadFinished(final boolean inpSendBroadcast) {
        FileLogger.debugFormat("BaseOnlineActivity", "onHistoryEntryReadFinished() - ");
        int maxCacheEntries = prefs.getInt("pref_key_graphMaxDbEntries2", 60);
        CacheDatabase.getInstance().deleteOldHours(blueDevice.getAddress(), maxCacheEntries);
        if (inpSendBroadcast) {
            sendBroadcast(new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED"));
        }
        historyReadRunning = false;
        FileLogger.debugFormat("BaseOnlineActivity", String.format("onHistoryEntryReadFinished() - %d entries read from Device=%s", historyEntryCount, blueDevice));
        // day read für BB erst nach history read, wenn 0x01 benutzt wird (Versionsabhängig)
        if (blueDevice.isVersionAtLeast204() || (blueDevice.getModel() == DeviceModel.BB20)) {
            readDayEntries();
        } else {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onHistoryEntryReadFinished() - Firmware version does not support Log entries with frame 0x01. Version=%s", blueDevice.getVersion()));
            boolean deleteHistoryEntries = prefs.getBoolean("pref_key_deleteLogEntries", false);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onDayEntryReadFinished() - deleteHistoryEntries=%s", deleteHistoryEntries));
            if (deleteHistoryEntries) {
                // Protokoll automatisch löschen
                final byte[] command = CommandBuilder.buildCommand(Command.CLEAR_LOG);
                getBluetoothLEService().writeCharacteristic(blueDevice.getServiceType(), CharacteristicIdentifier.LOGENTRY, command);
            }
        }
    }

    /**
     * Clears earlier subscriptions and subscribes six characteristics: five on the device service
     * and the console on its own service, which feeds CONSOLE_READ in processData.
     */
    protected void addNotifications() {
        FileLogger.debugFormat("BaseOnlineActivity", "addNotifications() - ");
        getBluetoothLEService().clearNotifications();
        getBluetoothLEService().addNotification(blueDevice.getServiceType(), CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.ACTUAL_BS, true);
        getBluetoothLEService().addNotification(blueDevice.getServiceType(), CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.SERIAL_BS, true);
        getBluetoothLEService().addNotification(blueDevice.getServiceType(), CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.STATUS_BS, true);
        getBluetoothLEService().addNotification(blueDevice.getServiceType(), CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.ACCUMULATED, true);
        getBluetoothLEService().addNotification(blueDevice.getServiceType(), CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.NOTIFY_BB, true);
        getBluetoothLEService().addNotification(ServiceIdentifier.SERVICE_CONSOLE, CharacteristicIdentifier.CLIENT, CharacteristicIdentifier.CONSOLE_READ, true);
    }

    /**
     * Checks the navigation entry for the current view type, copies its title to the action bar,
     * and enables device settings only when a device is set.
     */
    protected void updateNavigationMenu() {
        final Menu menu = navigationView.getMenu();
        MenuItem selectedItem = null;
        switch (getOnlineViewType()) {
            case 1:
                selectedItem = menu.findItem(ViewIds.navCurrent);
                break;
            case 2:
                selectedItem = menu.findItem(ViewIds.navDay);
                break;
            case 3:
                selectedItem = menu.findItem(ViewIds.navHistory);
                break;
        }
        navigationView.setCheckedItem(selectedItem);
        getSupportActionBar().setTitle(selectedItem.getTitle());
        View deviceSettingsView = navigationView.findViewById(ViewIds.navDeviceSettings);
        if (deviceSettingsView != null) {
            deviceSettingsView.setEnabled(blueDevice != null);
        }
    }

    /**
     * Attached to the value container; a swipe up stores showValues false, and createUI then
     * removes the value page through createFragment.
     */
    private final class SwipeUpListener extends SwipeTouchListener {
        private SwipeUpListener(final Context ctx) {
            super(ctx);
        }

        @Override
        public void onSwipeUp() {
            FileLogger.debugFormat("BaseOnlineActivity", "onSwipeUp() - ");
            showValues = false;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", showValues);
            editor.apply();
            createUI();
        }
    }

    /**
     * Attached to the toolbar while no value page is shown; a swipe down stores showValues true
     * and brings the values back.
     */
    private final class SwipeDownListener extends SwipeTouchListener {
        private SwipeDownListener(final Context ctx) {
            super(ctx);
        }

        @Override
        public void onSwipeDown() {
            FileLogger.debugFormat("BaseOnlineActivity", "onSwipeDown() - ");
            showValues = true;
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.example.bblib.online.BaseOnlineActivity.SHOW_VALUES", showValues);
            editor.apply();
            createUI();
        }
    }

    /**
     * Closes the drawer before acting. View entries go through onViewTypeSelected, with the day
     * view limited to the LorreTec app. Device settings cancels reconnects and drops the GATT
     * receiver first; onActivityResult 4713 registers it again. Unhandled entries still return
     * true.
     */
    private final class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onNavigationItemSelected() - checked menu item=%s", navigationView.getCheckedItem().getTitle()));
            FileLogger.debugFormat("BaseOnlineActivity", String.format("onNavigationItemSelected() - selected menu item=%s", menuItem.getTitle()));
            int id = menuItem.getItemId();
            drawerLayout.closeDrawers();
            if (id == ViewIds.navCurrent) {
                onViewTypeSelected(menuItem, 1);
                return true;
            } else if (id == ViewIds.navDay) {
                // The day view is offered only in the LorreTec app.
                if (!getBaseApplication().isLorreTecApp()) {
                    showMessage(StringRes.dayViewNotAvailable);
                    return false;
                }
                onViewTypeSelected(menuItem, 2);
                return true;
            } else if (id == ViewIds.navHistory) {
                onViewTypeSelected(menuItem, 3);
                return true;
            } else if (id == ViewIds.navSearchDevice) {
                startScanActivity();
                return true;
            } else if (id == ViewIds.navGeneralSettings) {
                final Intent intent = new Intent(BaseOnlineActivity.this, getGeneralSettingsActivityClass());
                intent.putExtra("com.example.bblib.settings.BaseGeneralSettingsActivity.DEVICE", blueDevice);
                startActivity(intent);
                return true;
            } else if (id == ViewIds.navDeviceSettings) {
                cancelReconnectTask();
                unregisterBroadcastReceiver();
                final Intent intent = new Intent(BaseOnlineActivity.this, getDeviceSettingsActivityClass());
                intent.putExtra("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE", blueDevice);
                startActivityForResult(intent, 4713);
                return true;
            } else if (id == ViewIds.navDonate) {
                AppDialogs.showDonateDialog(BaseOnlineActivity.this);
                return true;
            } else if (id == ViewIds.navExit) {
                showExitDialog();
            }
            return true;
        }
    }

    /**
     * Non-cancelable; yes opens the system location settings for result 4712, and no finishes the
     * screen.
     */
    private void showLocationDisabledAlert() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setMessage(StringRes.locationDisabled);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, this::onLocationSettingsOk);
        builder.setNegativeButton(android.R.string.no, this::onLocationSettingsCancel);
        builder.create().show();
    }

    private void onLocationSettingsOk(DialogInterface dialog, int id) {
        FileLogger.debugFormat("BaseOnlineActivity", "buildAlertMessageNoLocation() - starting activity for location settings");
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 4712);
    }

    private void onLocationSettingsCancel(DialogInterface dialog, int id) {
        FileLogger.debugFormat("BaseOnlineActivity", "buildAlertMessageNoLocation() - cancel clicked for location settings");
        dialog.cancel();
        finish();
    }

    /**
     * Rejects entries 10 s or more in the future: an entry 25 s ahead logs 25 and returns false.
     * Otherwise it looks the time up for this address and saves the entry with prefix BB, BS or
     * "unknown" only when missing. It returns true just for a newly saved entry.
     */
    private boolean updateDayEntryDatabase(final DayEntry inpDayEntry, final boolean inpIsDayLog) {
        final Date time = inpDayEntry.getTime();
        Date limit = new Date(System.currentTimeMillis() + 10000);
        if (!time.before(limit)) {
            // DayEntry liegt in der Zukunft. Ignorieren.
            int diff = (int) ((time.getTime() - System.currentTimeMillis()) / 1000L);
            FileLogger.debugFormat("BaseOnlineActivity", String.format("updateDayEntryDatabase() - entry is %d seconds in the future", diff));
            return false;
        }
        final DayEntry existingDayEntry = CacheDatabase.getInstance().getDay(blueDevice.getAddress(), time);
        if (existingDayEntry == null) {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("updateDayEntryDatabase() - %tT not in Database", inpDayEntry.getTime()));
            String prefix;
            switch (blueDevice.getDeviceType()) {
                case LorreTec:
                    prefix = "BB";
                    break;
                case BlueSun:
                    prefix = "BS";
                    break;
                default:
                    prefix = "unknown";
            }
            CacheDatabase.getInstance().saveDay(blueDevice.getAddress(), prefix, inpDayEntry, inpIsDayLog);
            return true;
        }
        FileLogger.debugFormat("BaseOnlineActivity", String.format("updateDayEntryDatabase() - %tT present in Database", inpDayEntry.getTime()));
        return false;
    }

    /**
     * Same lookup and prefixes for hourly entries, but any entry not strictly before now counts as
     * future, with no 10 s allowance.
     */
    private boolean updateHistoryEntryDatabase(final HistoryEntry inpHistoryEntry) {
        Date entryTime = inpHistoryEntry.getEntryTime();
        if (!entryTime.before(new Date())) return false;//entry in future
        final HistoryEntry existingHistoryEntry = CacheDatabase.getInstance().getHour(blueDevice.getAddress(), entryTime);
        if (existingHistoryEntry == null) {
            FileLogger.debugFormat("BaseOnlineActivity", String.format("updateHistoryEntryDatabase() - %tF not in Database", inpHistoryEntry.getEntryTime()));
            String prefix;
            switch (blueDevice.getDeviceType()) {
                case LorreTec:
                    prefix = "BB";
                    break;
                case BlueSun:
                    prefix = "BS";
                    break;
                default:
                    prefix = "unknown";
            }
            CacheDatabase.getInstance().saveHistoryEntry(blueDevice.getAddress(), prefix, entryTime, inpHistoryEntry);
            return true;
        }
        FileLogger.debugFormat("BaseOnlineActivity", String.format("updateHistoryEntryDatabase() - %tF present in Database", inpHistoryEntry.getEntryTime()));
        return false;
    }

    // reconnects to the device in the background
    class ReconnectTask extends AsyncTask<Void, Integer, String> {
        /**
         * Closes the current connection, subscribes the notifications again and asks for a fresh
         * connection; the broadcasts that follow go through gattReceiver and restart the read
         * chain. The returned text is not used.
         */
        @Override
        protected String doInBackground(Void... voids) {
            FileLogger.debugFormat("ReconnectTask", "doInBackground() - ");
            getBluetoothLEService().close();
            addNotifications();
            // request connection
            FileLogger.debugFormat("ReconnectTask", "doInBackground() - Connect request result=" + getBluetoothLEService().connect(blueDevice.getAddress(), true, true));
            return "done";
        }
    }

}
