/*
 * Turns raw Bluetooth characteristic messages from a device into accumulated DeviceStatus
 * snapshots. Each snapshot is broadcast, shown in an ongoing service notification, checked against
 * a discharge limit that can raise an alert, and periodically stored in the cache database.
 * handleCharacteristic routes each message by UUID into processBlueSunData, processFrame or
 * processNotifyBB. Each of these remembers the first qualifying message type it sees as a cycle
 * marker, and when that type arrives again, broadcastNotifyData publishes the collected status and
 * starts a fresh one. Preferences are read at construction and re-read per key through the change
 * listener. startForegroundMode must run before data arrives, because it creates the notification
 * builder that updateNotification reuses; disconnect and close end the session.
 */
package app.base;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.Closeable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.AccumulatedData;
import app.solar.ActualBatteryState;
import app.solar.DeviceStatus;
import app.solar.InfoId;
import app.solar.LogType;
import app.solar.ProtocolRecord;
import app.solar.SerialBatteryStatus;
import app.solar.StatusPacket;
import de.meltetor.bblib.CharacteristicIdentifier;

/**
 * Service helper that manages notifications, broadcasts and storage of received device data
 */
public class BleServiceHelper implements Closeable, SharedPreferences.OnSharedPreferenceChangeListener {

    // constants
    private static final String LOG_TAG = "BleServiceHelper";

    /**
     * Joined with the device address to form the preference key of the device's display name;
     * updateNotification falls back to the raw address when that key is unset.
     */
    private static final String DEVICE_PREFERENCE_KEY = "DEVICE_ADDRESS_";
    private static final String NOTIFICATION_CHANNEL_SERVICE = "SERVICE";
    /**
     * Channel ids. Both channels are created in startForegroundMode on API 26 and later, and the
     * builders in setupNotification and sendAlertNotification post to them.
     */
    private static final String NOTIFICATION_CHANNEL_ALERT = "ALERT";

    // broadcast actions and extras
    private static final String ACTION_DAYLOG_AVAILABLE = "com.example.bblib.BleServiceHelper.ACTION_DAYLOG_AVAILABLE";
    private static final String ACTION_NOTIFY_AVAILABLE = "com.example.bblib.BleServiceHelper.ACTION_NOTIFY_AVAILABLE";
    /**
     * Extra key shared by both broadcasts: it carries the day-log number byte for
     * ACTION_DAYLOG_AVAILABLE and the status snapshot for ACTION_NOTIFY_AVAILABLE.
     */
    private static final String EXTRA_DATA = "com.example.bblib.BleServiceHelper.EXTRA_DATA";

    // preference keys
    private static final String PREF_KEY_RECORD_FREQUENCY = "pref_key_recordFrequency";
    private static final String PREF_KEY_DISCHARGE_LIMIT = "pref_key_device_bb_user_settings_DischargeLimitPercent";
    private static final String PREF_KEY_ALERT_ENABLED = "pref_bb_notification_settings_activate_key";
    private static final String PREF_KEY_ALERT_REPEAT_ACTIVE = "pref_bb_notification_settings_repeat_active_key";
    private static final String PREF_KEY_ALERT_REPEAT_COUNT = "pref_bb_notification_settings_repeat_count_key";
    private static final String PREF_KEY_ALERT_REPEAT_DELAY = "pref_bb_notification_settings_repeat_delay_key";
    private static final String PREF_KEY_KEEP_COLLECTED_DATA = "pref_key_keepCurrentdataHours";

    // notify id
    private static final int NOTIFICATION = 8765;
    /**
     * The foreground notification and the status notification share NOTIFICATION, so each status
     * update replaces the foreground one. The alert has its own id, so it can be cancelled without
     * touching the status notification.
     */
    private static final int NOTIFICATION_ALERT = 9876;
    private static final int REQUESTCODE_START_MAIN_ACTIVITY = 0;
    /**
     * Each request code is used both as the PendingIntent request code and as an intent extra, so
     * the start intent and the exit intent stay distinct PendingIntents.
     */
    private static final int REQUESTCODE_DISCONNECTED_MAIN_ACTIVITY = 222;

    private final Service aService;
    private final Context mContext;
    private final NotificationManagerCompat aNotificationManager;
    /**
     * Key for stored and purged database rows and, with the prefix above, for the display-name
     * preference.
     */
    private final String aDeviceAddress;
    private final SharedPreferences aPreferences;

    // notification management
    private final String aPackageName;
    private final String aAppName;
    private final String aDeviceModel;

    /**
     * Created by setupNotification and then changed in place by every updateNotification call; it
     * stays null until startForegroundMode has run.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    // preserved serial and status characteristic data
    private byte[] aSerialData;
    /**
     * Raw serial and status payloads wait here until the next ACTUAL_BS or ACCUMULATED record, are
     * applied after it and then cleared, so only the latest payload of each kind is used.
     */
    private byte[] aStatusData;

    // currently collected data
    private DeviceStatus aDeviceStatus = new DeviceStatus();

    // state variable for interpreting serial and status notifications
    private LogType aLastFrameType;
    /**
     * Cycle markers: each holds the first qualifying type seen on its path and is never cleared,
     * so a repeat of that type signals that a full round of messages has arrived.
     */
    private InfoId aLastIoType;
    private CharacteristicIdentifier aLastBsType;

    // flag to distinguish initial disconnected notification
    private boolean firstDisconnect = true;

    private int aDischargeLimitPercent;
    private int aRecordFrequencyMs;
    /**
     * Counts broadcasts since the last database write and is compared against aRecordFrequencyMs /
     * 2000.
     */
    private int aNotifyCount;

    private int aRepeatCount;
    private int aRepeatDelayMinutes;
    private boolean aRepeatActive;
    private boolean aNotifySound;
    private int aRepeatCounter;
    /**
     * aRepeatCounter counts alerts sent in the current low-charge episode, and aLastRepeatMs holds
     * when the last one went out; together they gate sendAlertNotification.
     */
    private long aLastRepeatMs;

    private PendingIntent aStandardIntent;
    /**
     * aStandardIntent opens the app while connected, and aReconnectIntent is used while
     * disconnected. Either may be null when the activity class cannot be loaded.
     */
    private PendingIntent aReconnectIntent;

    /**
     * Single-thread executor, so database tasks run one at a time, in submission order, off the
     * calling thread; disconnect sets it to null.
     */
    private ExecutorService aDatabaseExecutor;

    /**
     * Initializer
     *
     * @param aService     parent service of this class
     * @param aDeviceAddress  device address
     */
    public BleServiceHelper(final Service aService, final String aDeviceAddress) {
        FileLogger.debugFormat(LOG_TAG, String.format("BleServiceHelper() - DeviceAddress=%s", aDeviceAddress));

        this.aService = aService;
        this.mContext = aService.getApplicationContext();
        this.aDeviceAddress = aDeviceAddress;
        this.aAppName = mContext.getString(mContext.getApplicationInfo().labelRes);
        this.aPackageName = mContext.getPackageName();

        this.aNotificationManager = NotificationManagerCompat.from(mContext);
        this.aDatabaseExecutor = Executors.newSingleThreadExecutor();

        // model name prefixed by the manufacturer, unless it already starts with it
        String tModelName = Build.MODEL;
        String tManufacturer = Build.MANUFACTURER;
        // Example: manufacturer "M" and model "X1" give "M X1", while a model that is already
        // "M X1" is kept as is.
        aDeviceModel = tModelName.startsWith(tManufacturer) ? tModelName : tManufacturer + " " + tModelName;

        // debug icons
        if (FileLogger.isVerboseEnabled()) {
            // Runs only with verbose logging enabled; it logs and loads each notification drawable
            // and catches any failure.
            debugDrawables();
        }

        // fill variables initially
        aPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A null key makes applyPreferences load every setting, including a purge of cache rows
        // older than the keep-hours setting. It runs before the listener is registered, so no
        // change callback repeats this initial load.
        applyPreferences(null);

        // register preferences, as they may dynamically change
        aPreferences.registerOnSharedPreferenceChangeListener(this);

        FileLogger.debugFormat(LOG_TAG, "BleServiceHelper() - finished");
    }

    /**
     * Builds a PendingIntent that starts the online activity in a fresh task. The activity class
     * is looked up by name under the app's package, and the method returns null if that class does
     * not exist.
     */
    private PendingIntent createMainPendingIntent(int aRequestCode) {
        FileLogger.debugFormat(LOG_TAG, "createMainActivityPendingIntent() - ");
        PendingIntent aPendingIntent = null;

        try {
            Class<?> activityClass = Class.forName(aPackageName + ".online.OnlineActivity");

            Intent notificationIntent = new Intent(aService, activityClass);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.putExtra("requestCode", aRequestCode);

            // PendingIntent is a wrapper around the above intent.
            int flags = 0;
            // FLAG_IMMUTABLE exists from API 23; older releases get no flags. Without
            // FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code keeps its
            // old extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_IMMUTABLE;
                aPendingIntent = PendingIntent.getActivity(mContext, aRequestCode, notificationIntent, flags);
            } else {
                aPendingIntent = PendingIntent.getActivity(mContext, aRequestCode, notificationIntent, 0);
            }

        } catch (ClassNotFoundException ex) {
            FileLogger.error(LOG_TAG, "setupNotification() - ", ex);
        }
        return aPendingIntent;
    }

    /**
     * Builds the PendingIntent used while disconnected. TaskStackBuilder adds the activity
     * together with its declared parent stack, so back navigation follows the manifest hierarchy.
     * Returns null if the activity class is missing.
     */
    private PendingIntent createReconnectPendingIntent() {
        FileLogger.debugFormat(LOG_TAG, "createScanActivityPendingIntent() - ");
        PendingIntent aPendingIntent = null;

        try {
            Class<?> activityClass = Class.forName(aPackageName + ".online.OnlineActivity");
            Intent aNotificationIntent = new Intent(aService, activityClass);

            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntentWithParentStack(aNotificationIntent);

            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_UPDATE_CURRENT makes a repeated call replace the extras of the earlier
                // PendingIntent with request code 0 instead of keeping them.
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                aPendingIntent = stackBuilder.getPendingIntent(0, flags);
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
                aPendingIntent = stackBuilder.getPendingIntent(0, flags);
            }
        } catch (ClassNotFoundException ex) {
            FileLogger.error(LOG_TAG, "setupNotification() - ", ex);
        }
        return aPendingIntent;
    }

    /*
     *  Logs the notification drawables and their identifiers.
     */
    private void debugDrawables() {
        debugDrawable("baseline_sync_disabled_24", ChartStyles.baseline_sync_disabled_24);
        debugDrawable("baseline_wb_sunny_24", ChartStyles.baseline_wb_sunny_24);
        debugDrawable("baseline_battery_alert_24", ChartStyles.baseline_battery_alert_24);

        debugDrawable("battery_charging_level", ChartStyles.battery_charging_level);
        debugDrawable("battery_discharging_level", ChartStyles.battery_discharging_level);
    }

    /**
     * getIdentifier returns 0 when no drawable of that name exists in the package, so logging it
     * next to the referenced id makes a mismatch visible.
     */
    private void debugDrawable(final String aDrawableName, final int aDrawableId) {
        FileLogger.verbose(LOG_TAG, String.format("debugDrawable() - drawable name=%s, id=%x", aDrawableName, aDrawableId));

        try {
            final Resources aResources = mContext.getResources();
            final int aId = aResources.getIdentifier(aDrawableName, "drawable", aPackageName);
            FileLogger.verbose(LOG_TAG, String.format("debugDrawable() - Identifier=%x", aId));

            final Drawable aDrawable = ResourcesCompat.getDrawable(mContext.getResources(), aDrawableId, null);
            // setLevel forces the drawable to be loaded and used. Any failure, including a null
            // drawable, lands in the catch below and is only logged.
            aDrawable.setLevel(0);

        } catch (final Throwable aThrowable) {
            FileLogger.error(LOG_TAG, "debugDrawable() - ", aThrowable);
        }
    }

    /**
     * Processes BlueSun values and adds them to the collected data
     *
     * @param aData         data object containing notify information
     */
    private void processBlueSunData(final CharacteristicIdentifier type, final ProtocolRecord aData) {
        if (FileLogger.isVerboseEnabled()) {
            FileLogger.verbose(LOG_TAG, String.format("processBlueSunData() - data=%s", aData.toString()));
        }

        // if same service data again and no notify type remembered, then refresh UI values now
        final boolean firstRadioData = aLastBsType == type;
        // A broadcast happens here only when this record repeats the first record type seen on
        // this path and the notify path has no marker yet; once aLastIoType is set, that path
        // drives broadcasting instead. Example: ACTUAL_BS, ACCUMULATED, ACTUAL_BS publishes the
        // first two records before the second ACTUAL_BS is applied.
        final boolean noNotifyTypeSeen = aLastIoType == null;
        if (firstRadioData && noNotifyTypeSeen) {
            broadcastNotifyData();
        }

        // apply current data
        aDeviceStatus.applyRecord(aData);

        // apply preserved data, if available
        if (aSerialData != null) {
            // Preserved payloads are applied after the current record, so their fields are written
            // last into the same status.
            aDeviceStatus.applyRecord(new SerialBatteryStatus(aSerialData));
            aSerialData = null;
        }

        if (aStatusData != null) {
            aDeviceStatus.applyRecord(new StatusPacket(aStatusData));
            aStatusData = null;
        }

        // Only the first type seen becomes the cycle marker. Nothing resets it.
        if (aLastBsType == null) {
            aLastBsType = type;
        }
    }

    /**
     * Processes frame related LorreTec values and adds them to the collected data
     *
     * @param aData         data object containing notify information
     */
    private void processFrame(final byte[] aData) {
        // Parses the frame type from the payload; the full payload is applied to the status only
        // after the cycle check below.
        final LogType aNotifyFrameType = DeviceStatus.parseFrame(aData);

        if (FileLogger.isVerboseEnabled()) {
            FileLogger.verbose(LOG_TAG, String.format("processFrameBC() - tmpNotifyBB tmpFrameType=%s", aNotifyFrameType.toString()));
        }

        // if same frame type again, then refresh UI values now
        if (aLastFrameType == aNotifyFrameType) {
            // Publishing before update means the repeated frame starts the next status instead of
            // overwriting the one being sent. Example: frames LiveMeasurements, X,
            // LiveMeasurements publish a status holding the first two frames, and the third starts
            // a new status.
            broadcastNotifyData();
        }

        // apply current data
        aDeviceStatus.update(aData);

        final boolean isDayLog = aNotifyFrameType == LogType.IntraDayLog;
        if (isDayLog) {
            final byte aIntraDayLog = aDeviceStatus.getIntraDayLog();
            // The byte is read as unsigned. Values 0 to 143 are broadcast; anything from 144 up,
            // including signed bytes such as -1 (255), is logged and dropped.
            if ((aIntraDayLog & 0xFF) < 144) {
                FileLogger.debugFormat(LOG_TAG, String.format("processFrameBC() - broadcast IntraDayLogNumber=%d", aIntraDayLog));

                final Intent aIntent = new Intent(ACTION_DAYLOG_AVAILABLE);
                aIntent.putExtra(EXTRA_DATA, aIntraDayLog);
                mContext.sendBroadcast(aIntent);

            } else {
                FileLogger.errorFormat(LOG_TAG, "processFrameBC() - ignoring illegal IntraDayLogRecordNumber=%d", aIntraDayLog);
            }
        }

        // warn on low free heap reported by the device
        if (aNotifyFrameType == LogType.LiveMeasurements
                && aDeviceStatus.getFreeHeap() != null
                && aDeviceStatus.getFreeHeap() < 1700) {

            // Only LiveMeasurements frames are checked, and only when the status reports a free
            // heap value; a warning is logged when that value is below 1700.
            FileLogger.warningFormat(LOG_TAG, String.format("processFrameBC() - free heap is %d", aDeviceStatus.getFreeHeap()));
        }

        // first time, remember service data
        if (aLastFrameType == null &&
                aNotifyFrameType != LogType.SolarCharger &&
                aNotifyFrameType != LogType.IntraDayLog) {

            // SolarCharger and IntraDayLog frames never become the marker, so the marker is always
            // some other frame type, and once set it never changes.
            aLastFrameType = aNotifyFrameType;
        }
    }

    /**
     * Processes BB IO control related values and adds them to the collected data
     *
     * @param aData         data object containing notify information
     */
    private void processNotifyBB(final byte[] aData) {
        // Handles notify payloads of at most 4 bytes. The flow mirrors processFrame, with InfoId
        // in place of LogType.
        final InfoId aReceivedId = DeviceStatus.parseInfoId(aData);

        if (FileLogger.isVerboseEnabled()) {
            FileLogger.verbose(LOG_TAG, String.format("processNotifyBB() - tmpNotifyBB tmpType=%s", aReceivedId.toString()));
        }

        // if same notify type again, refresh UI and reset base data
        if (aLastIoType == aReceivedId) {
            broadcastNotifyData();
        }

        // apply current data
        aDeviceStatus.update(aData);

        final boolean isDayLog = aReceivedId == InfoId.IntraDayLog;
        if (isDayLog) {
            // Unlike processFrame, this path makes no range check; the day-log byte is broadcast
            // whatever its value.
            final byte aIntraDayLog = aDeviceStatus.getIntraDayLog();

            FileLogger.debugFormat(LOG_TAG, String.format("processNotifyBB() - got IntraDayLogNumber=%d", aIntraDayLog));

            Intent intent = new Intent(ACTION_DAYLOG_AVAILABLE);
            intent.putExtra(EXTRA_DATA, aIntraDayLog);
            mContext.sendBroadcast(intent);
        }

        // first time, remember service data
        if (aLastIoType == null &&
                aReceivedId != InfoId.SolarChargerStatus &&
                aReceivedId != InfoId.SolarActVoltage &&
                aReceivedId != InfoId.IntraDayLog) {

            // SolarChargerStatus, SolarActVoltage and IntraDayLog cannot become the marker; the
            // first other id is kept for the rest of the session.
            aLastIoType = aReceivedId;
        }
    }

    /**
     * Sends at most aRepeatCount alerts per low-charge episode, spaced at least
     * aRepeatDelayMinutes apart. updateNotification resets the counter to 0 once charge is back
     * above the limit, and preference changes can reset it too. aLastRepeatMs starts at 0, so the
     * first alert is sent at once.
     */
    private void sendAlertNotification(Double aBatteryASOC, int aDischargeLimitPercent) {
        if (aRepeatCounter >= aRepeatCount) {
            return;
        }

        long aTimeMs = System.currentTimeMillis();
        // Example: a delay of 5 minutes gives 5 * 60 * 1000 = 300000 ms, so after an alert at time
        // t the next one is allowed from t + 300000.
        long aRepeatDelayMs = aRepeatDelayMinutes * 60 * 1000;

        FileLogger.verbose(LOG_TAG, "sendAlarmNotification() - last alert=%d, current millis=%d", aLastRepeatMs, aTimeMs);
        if (aLastRepeatMs + aRepeatDelayMs <= aTimeMs) {
            FileLogger.verbose(LOG_TAG, "sendAlertNotification() - repeat active=%b, count=%d, delay=%d, actual count=%d", aRepeatActive, aRepeatCount, aRepeatDelayMinutes, aRepeatCounter);

            // play notification sound
            Uri aSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            final String aText = String.format(mContext.getString(StringRes.alert_discharge_limit_text), aDischargeLimitPercent);
            final String aAlert = mContext.getString(StringRes.alert_title);

            // The vibration pattern waits 1000 ms, then alternates 1000 ms on and 1000 ms off. On
            // API 26 and later, the channel's settings govern sound and vibration instead of these
            // builder values.
            final NotificationCompat.Builder aBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ALERT)
                    .setSmallIcon(ChartStyles.baseline_battery_alert_24)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                    .setContentTitle(aAlert)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(Color.RED)
                    .setSound(aSound, AudioManager.STREAM_ALARM)
                    .setContentText(aText);

            aNotificationManager.notify(NOTIFICATION_ALERT, aBuilder.build());
            aLastRepeatMs = aTimeMs;
            // With repeat on and a count of 3, alerts go out at counter values 0, 1 and 2, then
            // stop. With repeat off, the counter jumps far above any configured count, so the
            // early return blocks further alerts until a reset.
            if (aRepeatActive) {
                aRepeatCounter++;
            } else {
                aRepeatCounter = 99999999;
            }
        }
    }

    /**
     * broadcasts collected data, updates notification and stores data
     */
    private void broadcastNotifyData() {
        // Publishes and then discards the accumulated status. The clone is broadcast, shown and
        // possibly stored, and aDeviceStatus is replaced by an empty status so the next cycle
        // starts blank.
        final DeviceStatus aUpdateData = aDeviceStatus.clone();

        // send aCurrentData
        final Intent intent = new Intent(ACTION_NOTIFY_AVAILABLE);
        intent.putExtra(EXTRA_DATA, aUpdateData);
        mContext.sendBroadcast(intent);

        updateNotification(aUpdateData);

        // store aCurrentData to database
        aNotifyCount++;
        // Stores every Nth broadcast, with N = aRecordFrequencyMs / 2000. Example: the default of
        // 360 s gives 360000 / 2000 = 180, so the 180th broadcast is saved and the count restarts.
        // A frequency below 2 s gives N = 0, and then every broadcast is saved.
        if (aNotifyCount >= (aRecordFrequencyMs / 2000)) {
            final Date aDate = new Date();
            // The timestamp is taken here, on the calling thread, so it marks when the data was
            // published rather than when the task runs.
            aDatabaseExecutor.execute(new DatabaseTask(aDate, aUpdateData));
            aNotifyCount = 0;
        }
        aDeviceStatus = new DeviceStatus();
    }

    // OnePlus GM1913 gets the application icon instead
    private void applyNotificationIcon(NotificationCompat.Builder aBuilder, final int aIcon) {
        // A level of -1 means the icon is set without a level; see applyNotificationIconLevel.
        applyNotificationIconLevel(aBuilder, aIcon, -1);
    }

    private void applyNotificationIconLevel(NotificationCompat.Builder aBuilder, final int aIcon, int aProgressLevel) {
        // On one specific device model, the app's launcher icon replaces every requested small
        // icon and level. On other models, a level of -1 selects the plain icon, and any other
        // value is passed as the icon's drawable level.
        if ("OnePlus GM1913".equals(aDeviceModel)) {
            aBuilder.setSmallIcon(mContext.getApplicationInfo().icon);
        } else {
            if (aProgressLevel == -1) {
                aBuilder.setSmallIcon(aIcon);
            } else {
                aBuilder.setSmallIcon(aIcon, aProgressLevel);
            }
        }
    }

    /**
     * creates notification object with initial construction data
     */
    private void setupNotification() {
        // Builds the long-lived status notification. The connected content intent opens the main
        // activity only for one fixed package name; for any other package it reuses the reconnect
        // intent.
        FileLogger.debugFormat(LOG_TAG, "setupNotification() - ");

        aReconnectIntent = createReconnectPendingIntent();

        if (mContext.getPackageName().equals("de.meltetor.blue.battery")) {
            aStandardIntent = createMainPendingIntent(REQUESTCODE_START_MAIN_ACTIVITY);
        } else {
            aStandardIntent = aReconnectIntent;
        }

        mNotificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_SERVICE)
                .setContentTitle(aAppName)
                .setShowWhen(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(aStandardIntent);

        applyNotificationIcon(mNotificationBuilder, ChartStyles.baseline_sync_disabled_24);

        // Posting under NOTIFICATION replaces the placeholder that startForegroundMode showed.
        aNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());

    }

    /**
     * modifies notification according to the given data; null means disconnected
     */
    private void updateNotification(final DeviceStatus aDeviceStatus) {
        // rewrite everything
        final String aTitle = aPreferences.getString(DEVICE_PREFERENCE_KEY + aDeviceAddress, aDeviceAddress);

        // detect disconnect by empty data
        int aIcon = ChartStyles.baseline_sync_disabled_24;
        // A null status is the disconnect signal: disconnect passes null, while
        // broadcastNotifyData always passes a status.
        boolean isDisconnected = aDeviceStatus == null;
        Double aActSoc = null;

        int aColor = Color.BLACK;
        int aLevel = -1;

        if (isDisconnected) {
            FileLogger.debugFormat(LOG_TAG, "updateNotification() - inpNotifyBB is null, which means disconnected");
            FileLogger.debugFormat(LOG_TAG, String.format("updateNotification() - isFirstDisconnectedNotification=%s", firstDisconnect));

            // OnlyAlertOnce is true only for the first disconnected post, so later disconnected
            // updates alert again. The content title embeds the current date through the string
            // resource.
            mNotificationBuilder
                    .setOngoing(false)
                    .setOnlyAlertOnce(firstDisconnect)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(aTitle + " - " + mContext.getString(StringRes.disconnected_since, new Date()))
                    .setContentIntent(aReconnectIntent);

            // the action is only added on the first disconnected notification
            if (firstDisconnect) {
                // addAction appends to the shared builder, and the builder keeps its actions
                // across later updates.
                final String aDisconnectedTitle = mContext.getString(StringRes.exitWithDisconnect);
                FileLogger.debugFormat(LOG_TAG, String.format("updateNotification() - title=%s", aDisconnectedTitle));

                // add the exit action (BaseOnlineActivity takes request code 222 as an exit request)
                mNotificationBuilder.addAction(ChartStyles.reconnect_action, aDisconnectedTitle, createMainPendingIntent(REQUESTCODE_DISCONNECTED_MAIN_ACTIVITY));
            }

            // remember next time
            firstDisconnect = false;

        } else {

            // Re-armed on every data update, so the next disconnect shows the exit action
            // again.
            firstDisconnect = true;

            // The connected branch restores the ongoing flag, low priority and the standard
            // content intent that the disconnected branch changed.
            mNotificationBuilder
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(aTitle)
                    .setContentIntent(aStandardIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            aActSoc = aDeviceStatus.getBatteryActSoc();

            // for non battery systems, we show current battery voltage instead of state of charge
            if (aActSoc == null) {
                // Example: 3.456 A and 12.8 V format as " 3.46 A" and "12.80 V", each followed by
                // its label, because %5.2f pads to a width of 5 with two decimals.
                String aText =
                        String.format("%5.2f A %s, %5.2f V %s",
                                aDeviceStatus.getSolarActCurrent(),
                                mContext.getString(StringRes.solar_current_label),
                                aDeviceStatus.getBatteryActVoltage(),
                                mContext.getString(StringRes.battery_voltage_label)
                        );

                mNotificationBuilder.setContentText(aText);
                aColor = Color.parseColor("#006400"); // darkgreen
                aIcon = ChartStyles.baseline_wb_sunny_24;

                // setProgress(0, 0, false) removes any progress bar left over from a battery
                // update.
                mNotificationBuilder.setProgress(0, 0, false);

            } else {
                // here we handle batteries
                final String aText = String.format("%5.2f %% SOC, %5.2f A %s", aActSoc, aDeviceStatus.getBatteryActCurrent(), mContext.getString(StringRes.battery_current_label));
                mNotificationBuilder.setContentText(aText);

                // intValue truncates toward zero. Example: SOC 19.7 with a limit of 20 gives 19 -
                // 20 = -1 and takes the alert branch, while SOC 20.0 gives 0 and stays in the
                // normal branch.
                final int aRemainingCharge = aActSoc.intValue() - aDischargeLimitPercent;

                FileLogger.verbose(LOG_TAG, "updateNotification() - soc=%2.1f, limit=%d, remainingCharge=%d, ", aActSoc, aDischargeLimitPercent, aRemainingCharge);

                if (aRemainingCharge < 0) {
                    // send alert, if limit reached
                    aColor = Color.RED;
                    aIcon = ChartStyles.baseline_battery_alert_24;
                    // PRIORITY_MAX overrides, for this post, the low priority set above.
                    mNotificationBuilder.setProgress(0, 0, false).setPriority(NotificationCompat.PRIORITY_MAX);

                    // configured by user in settings: may be disabled
                    if (aNotifySound) {
                        sendAlertNotification(aActSoc, aDischargeLimitPercent);
                    }

                    // Level 0 fails the aLevel > 0 test below, so the alert icon is set without a
                    // level.
                    aLevel = 0;

                } else {
                    aColor = Color.parseColor("#006400"); // darkgreen
                    // Example: a limit of 20 gives a range of 101 - 20 = 81. SOC 55 then gives
                    // remaining 35, a progress bar of 35 out of 81, and an icon level of 100 * 35
                    // / 81 = 43 by integer division. For any limit up to 100, the range is at
                    // least 1.
                    final int aStateOfChargeRange = 101 - aDischargeLimitPercent;
                    final int aStateOfCharge = 100 * aRemainingCharge / aStateOfChargeRange;
                    final double aBatteryCurrent = aDeviceStatus.getBatteryActCurrent().doubleValue();
                    // A positive current selects the charging icon; zero or a negative current
                    // selects the discharging icon.
                    if (aBatteryCurrent > 0.0) {
                        aIcon = ChartStyles.battery_charging_level;
                    } else {
                        aIcon = ChartStyles.battery_discharging_level;
                    }

                    // icon level
                    aLevel = aStateOfCharge;
                    // Being back above the limit removes any alert and resets aRepeatCounter, so
                    // the next drop below the limit can alert again. aLastRepeatMs is kept, so the
                    // repeat delay still counts from the previous alert.
                    mNotificationBuilder
                            .setProgress(aStateOfChargeRange, aRemainingCharge, false);

                    // stop alarm
                    aNotificationManager.cancel(NOTIFICATION_ALERT);

                    // reset counter
                    aRepeatCounter = 0;
                }
            }
        }

        mNotificationBuilder
                .setColor(aColor);

        // A level of 0, reached when the remaining charge is exactly 0, takes the plain-icon path,
        // as does the disconnected case where aLevel stays -1.
        if (aLevel > 0) {
            applyNotificationIconLevel(mNotificationBuilder, aIcon, aLevel);
        } else {
            applyNotificationIcon(mNotificationBuilder, aIcon);
        }

        mNotificationBuilder
                .setWhen(System.currentTimeMillis());

        // Uses the same id as the foreground notification, so this post replaces what the user
        // sees.
        aNotificationManager.notify(NOTIFICATION, mNotificationBuilder.build());
    }

    @Override
    public void close() {
        // Ends the session: stops preference callbacks, interrupts running database work and drops
        // queued tasks, cancels this app's notifications, and takes the service out of the
        // foreground state, removing its notification.
        FileLogger.debugFormat(LOG_TAG, "close() - ");

        // stop listening
        aPreferences.unregisterOnSharedPreferenceChangeListener(this);

        if (aDatabaseExecutor != null) {
            aDatabaseExecutor.shutdownNow();
        }

        // clean notification manager
        aNotificationManager.cancelAll();
        aService.stopForeground(true);
    }

    /**
     * stops storing data and shows the disconnected notification
     */
    public void disconnect() {
        // Acts only while the executor exists, so calls after the first do nothing. Pending saves
        // are dropped, then the notification switches to its disconnected form.
        if (aDatabaseExecutor != null) {
            FileLogger.debugFormat(LOG_TAG, "disconnect() - ");

            if (aDatabaseExecutor != null) {
                aDatabaseExecutor.shutdownNow();
            }
            aDatabaseExecutor = null;

            updateNotification(null);
        }
    }

    /**
     * A null key refreshes every setting; a specific key refreshes only its own block. The record
     * frequency is stored as a string of seconds, so the default "360" becomes 360000 ms.
     */
    protected void applyPreferences(String aKey) {
        if (aKey == null || aKey.equals(PREF_KEY_RECORD_FREQUENCY)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            aRecordFrequencyMs = Integer.parseInt(aPreferences.getString(PREF_KEY_RECORD_FREQUENCY, "360")) * 1000;
        }

        if (aKey == null || aKey.equals(PREF_KEY_DISCHARGE_LIMIT)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            // The default discharge limit is 1 percent; the value feeds the SOC comparison and the
            // alert text in updateNotification.
            aDischargeLimitPercent = aPreferences.getInt(PREF_KEY_DISCHARGE_LIMIT, 1);
        }

        // notification related logic
        if (aKey == null || aKey.equals(PREF_KEY_ALERT_ENABLED)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            // The repeat flag is re-read only while alerts are enabled, and the count, the delay
            // and the repeat state are reset only when both are on.
            aNotifySound = aPreferences.getBoolean(PREF_KEY_ALERT_ENABLED, true);
            if (aNotifySound) {
                aRepeatActive = aPreferences.getBoolean(PREF_KEY_ALERT_REPEAT_ACTIVE, true);
            }

            if (aNotifySound && aRepeatActive) {
                aRepeatCount = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_COUNT, 1);
                aRepeatDelayMinutes = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_DELAY, 1);

                // reset repeat state
                aRepeatCounter = 0;
                aLastRepeatMs = 0;
            }
        }

        // For a null key this block also runs, re-reading the same values as the block above.
        if (aKey == null || aKey.equals(PREF_KEY_ALERT_REPEAT_ACTIVE)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            aRepeatActive = aPreferences.getBoolean(PREF_KEY_ALERT_REPEAT_ACTIVE, true);
            if (aRepeatActive) {
                aRepeatCount = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_COUNT, 1);
                aRepeatDelayMinutes = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_DELAY, 1);

                // reset repeat state
                aRepeatCounter = 0;
                aLastRepeatMs = 0;
            }
        }

        if (aKey == null || aKey.equals(PREF_KEY_ALERT_REPEAT_COUNT)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            aRepeatCount = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_COUNT, 1);
        }

        if (aKey == null || aKey.equals(PREF_KEY_ALERT_REPEAT_DELAY)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            aRepeatDelayMinutes = aPreferences.getInt(PREF_KEY_ALERT_REPEAT_DELAY, 1);
        }

        if (aKey == null || aKey.equals(PREF_KEY_KEEP_COLLECTED_DATA)) {
            FileLogger.debugFormat(LOG_TAG, String.format("onSharedPreferenceChanged() - Key=%s", aKey));
            // delete old cache
            final int aCurrentDataKeepHours = aPreferences.getInt(PREF_KEY_KEEP_COLLECTED_DATA, 1);
            // Example: a keep-hours value of 24 purges this device's cache rows dated before now
            // minus 24 hours.
            final Calendar aDeleteCalendar = Calendar.getInstance();
            aDeleteCalendar.add(Calendar.HOUR_OF_DAY, -aCurrentDataKeepHours);

            // The purge runs on the calling thread, which is the constructor's thread or the
            // thread of the preference callback.
            CacheDatabase.getInstance().deleteOldEvents(aDeviceAddress, aDeleteCalendar.getTime());
        }
    }

    /**
     * handles received bluetooth device data
     *
     * @param aUuid  data source
     * @param aData         data blob as received
     */
    public void handleCharacteristic(final UUID aUuid, byte[] aData) {
        // parse according to UUID, which BlueSun/LorreTec device produced the message
        final CharacteristicIdentifier aType = CharacteristicIdentifier.fromUuid(aUuid);

        // Locking on the application context serializes handling, so one caller at a time changes
        // the state fields and the accumulated status.
        synchronized (mContext) {
            switch (aType) {
                case ACTUAL_BS:
                    processBlueSunData(CharacteristicIdentifier.ACTUAL_BS, new ActualBatteryState(aData));
                    break;

                case NOTIFY_BB:
                    // blocks longer than 4 bytes are frames
                    if (aData.length > 4) {
                        // Example: a 20-byte payload is treated as a frame, while a 4-byte payload
                        // goes to processNotifyBB.
                        processFrame(aData);
                    } else {
                        processNotifyBB(aData);
                    }
                    break;

                case ACCUMULATED:
                    processBlueSunData(CharacteristicIdentifier.ACCUMULATED, new AccumulatedData(aData));
                    break;

                case SERIAL_BS:
                    // remember for later
                    aSerialData = aData;
                    // Only stored here: the payload reaches the status on the next ACTUAL_BS or
                    // ACCUMULATED record, and a newer payload overwrites one not yet applied.
                    break;

                case STATUS_BS:
                    // remember for later
                    aStatusData = aData;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences aPreferences, String aKey) {
        // Listener callback that forwards the changed key, so only the matching preference block
        // runs.
        applyPreferences(aKey);
    }

    /**
     * Creates the channels, enters the foreground with a placeholder notification, then builds the
     * status notification under the same id. It must be called before device data arrives, because
     * updateNotification needs the builder made in setupNotification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void startForegroundMode(final Service aContext) {
        FileLogger.debugFormat(LOG_TAG, "startForeground() - ");

        final String aNotifyChannelService = aContext.getString(StringRes.service_channel_name);

        // Channels exist only from API 26. The service channel has low importance and the alert
        // channel high importance, so alerts can sound while status updates stay quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_SERVICE,
                    aNotifyChannelService,
                    NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            aNotificationManager.createNotificationChannel(channel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String aNotifyChannelAlert = aContext.getString(StringRes.alert_title);
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ALERT,
                    aNotifyChannelAlert,
                    NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            channel.setLightColor(Color.RED);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            aNotificationManager.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder aForegroundBuilder = new NotificationCompat.Builder(aContext, NOTIFICATION_CHANNEL_SERVICE);
        aForegroundBuilder
                .setOngoing(true)
                .setContentTitle(aNotifyChannelService)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        applyNotificationIcon(aForegroundBuilder, ChartStyles.baseline_sync_disabled_24);
        Notification aForegroundNotification = aForegroundBuilder.build();

        FileLogger.debugFormat(LOG_TAG, String.format("startForeground() - %s", aForegroundNotification));
        // startForeground needs a notification immediately; setupNotification then replaces it in
        // place under NOTIFICATION.
        aContext.startForeground(NOTIFICATION, aForegroundNotification);

        // now update
        setupNotification();

        FileLogger.debugFormat(LOG_TAG, "startForeground() - finished");
    }

    /**
     * Task for the database executor: it purges this device's rows older than the keep-hours
     * setting, then saves one status with the time it was published. It extends TimerTask, but
     * here it is only run through execute.
     */
    private final class DatabaseTask extends TimerTask {
        private final Date date;
        private final DeviceStatus data;

        public DatabaseTask(final Date aDate, final DeviceStatus aStatus) {
            date = aDate;
            data = aStatus;
        }

        /*
        Deletes outdated cache entries and stores the data in the database.
         */
        @Override
        public void run() {
            // handle null to not crash
            if (data == null) {
                return;
            }

            // Holds the status object's lock while the purge and the save run.
            synchronized (data) {
                if (FileLogger.isVerboseEnabled()) {
                    FileLogger.verbose("DatabaseTask", "run() - ");
                    FileLogger.verbose("DatabaseTask", "aNotifyBB=%s", data);
                }

                // The keep-hours value is read on every run, so a changed setting applies from the
                // next save.
                final int aCurrentDataKeepHours = aPreferences.getInt(PREF_KEY_KEEP_COLLECTED_DATA, 1);
                final Calendar aDeleteCalendar = Calendar.getInstance();
                aDeleteCalendar.add(Calendar.HOUR_OF_DAY, -aCurrentDataKeepHours);
                CacheDatabase.getInstance().deleteOldEvents(aDeviceAddress, aDeleteCalendar.getTime());

                // Only the save is guarded; an exception from the purge above leaves this method.
                try {
                    CacheDatabase.getInstance().saveStatus(aDeviceAddress, date, data);

                } catch (final Exception aException) {
                    FileLogger.error("DatabaseTask", "", aException);
                }
            }
        }
    }
}
