/*
 * Sets up process-wide state when the Android application starts. onCreate loads default shared
 * preferences, applies the day/night theme and reads an optional Settings.xml from the external
 * files directory. It then copies that file's flags into static fields, prepares the cache
 * database and starts text-to-speech. The parsed settings element is shared by the later setup
 * steps, so they must run after readSettings, and each of them skips its Settings.xml part when
 * the element is null. Subclasses supply an app tag and device descriptions, and initialize()
 * opens the loggers using preferences assigned in onCreate. An uncaught exception handler dumps
 * logcat into a dated file and ends the process.
 */
package app.base;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatDelegate;

import app.database.CacheDatabase;
import app.logging.ConsoleLog;
import app.logging.FileLogger;
import app.logging.XmlUtils;
import app.theme.AppThemeManager;

import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class BaseApplication extends Application {

    /**
     * Held statically so any component can reach the Bluetooth service through the static
     * accessors; it stays null until setBluetoothService is called.
     */
    private static BluetoothLEService bluetoothService;
    /**
     * These three flags are set only by initializeSettings from Settings.xml. They keep their
     * default false when the file or element is missing, or when the text is anything other than
     * "true" in any letter case.
     */
    private static boolean readAllDayEntries;
    private static boolean forcePart1Update;
    private static boolean modifyConfigInfo;
    private BackupManager backupManager;
    /**
     * Root Settings element from Settings.xml, or null when the file is absent, fails to parse or
     * has no such element; the later setup steps check it for null.
     */
    private Element settingsElement;
    private FileLogger.LogLevel logLevel;
    private SharedPreferences preferences;
    private TextToSpeech textToSpeech;
    /**
     * Target of the crash dump; assigned in onCreate and written by writeLogFile.
     */
    private File logFile;

    public static boolean isForcePart1Update() {
        return forcePart1Update;
    }

    public static boolean isModifyConfigInfo() {
        return modifyConfigInfo;
    }

    public static boolean isReadAllDayEntries() {
        return readAllDayEntries;
    }

    public static void setBluetoothService(BluetoothLEService service) {
        bluetoothService = service;
    }

    public static BluetoothLEService getBluetoothService() {
        return bluetoothService;
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }

    /**
     * Looks for Settings.xml directly in the external files directory and returns its first
     * Settings element. Returns null when the file does not exist or XmlUtils.parseXml yields
     * null; item(0) on an empty node list also gives null, so a file without a Settings element
     * behaves like a missing one.
     */
    protected Element readSettings()
    {
        FileLogger.debugFormat("BaseApplication", "getSettings() - reading settings");

        // getExternalFilesDir can return null when shared storage is unavailable; new File(null,
        // name) then resolves Settings.xml as a plain relative path.
        File tmpExternalFilesDir = getExternalFilesDir(null);

        FileLogger.debugFormat("BaseApplication", String.format("getSettings() - tmpExternalFilesDir=%s", tmpExternalFilesDir));

        File xmlSettingsFile = new File(tmpExternalFilesDir, "Settings.xml");

        if (!xmlSettingsFile.exists())
        {
            return null;
        }

        FileLogger.debugFormat("BaseApplication", "getSettings() - found Settings.xml");

        Document tmpXmlDocument = XmlUtils.parseXml(xmlSettingsFile);

        if (tmpXmlDocument == null)
        {
            return null;
        }

        FileLogger.debugFormat("BaseApplication", "getSettings() - Setting.xml successfully parsed");

        return (Element) tmpXmlDocument.getElementsByTagName("Settings").item(0);
    }

    /**
     * Returns true only when the element text is "true" ignoring case; a missing element or any
     * other text gives false. Exceptions from the lookup are logged and also give false.
     */
    private boolean readBooleanSetting(String setting) {
        boolean tmpValue = false;

        try {
            String tmpCompareString = XmlUtils.getElementText(settingsElement, setting);

            tmpValue = Boolean.parseBoolean(tmpCompareString);

            FileLogger.debugFormat("BaseApplication", String.format("getXmlSetting() - Setting %s to %b", setting, tmpValue));
        } catch (Exception ex) {
            FileLogger.error("BaseApplication", "", ex);
        }

        return tmpValue;
    }

    /**
     * Maps the stored preference string to a night mode: "10" forces dark, "20" forces light, and
     * "30", also the default when unset, follows the system. Any other value matches no case and
     * leaves the current mode unchanged. preferences must already be assigned, as onCreate does
     * before calling this.
     */
    protected void initializeDarkMode() {
        String darkModeSetting = preferences.getString("pref_key_day_night_mode", "30");

        FileLogger.debugFormat("BaseApplication", String.format("initializeDarkMode() - DarkMode setting=%s", darkModeSetting));

        switch (darkModeSetting) {
            case "10": {
                AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
            case "20": {
                AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            }
            case "30": {
                AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            }
        }
    }

    /**
     * Copies the boolean flags and the optional log level from the settings element into static
     * and instance state. Without a settings element it returns at once, and the flags keep their
     * previous values.
     */
    public void initializeSettings() {
        if (settingsElement == null) {
            return;
        }

        readBooleanSetting("DeveloperMode");

        forcePart1Update = readBooleanSetting("ForcePart1Update");

        readAllDayEntries = readBooleanSetting("ReadAllDayEntries");

        modifyConfigInfo = readBooleanSetting("ModifyConfigInfo");

        try {
            // Enum.valueOf throws for a missing element (null text) or any text that is not an
            // exact constant name. It is case-sensitive, so "debug" fails while "DEBUG" works; the
            // catch logs the error and the current level stays.
            logLevel = FileLogger.LogLevel.valueOf(XmlUtils.getElementText(settingsElement, "LogLevel"));

            FileLogger.debugFormat("BaseApplication", String.format("initializeSettings() - Setting LogLevel to %s", logLevel));

            FileLogger.setLevel(logLevel);
        } catch (Exception ex) {
            FileLogger.error("BaseApplication", "", ex);
        }
    }

    /**
     * When Settings.xml sets DeleteDatabase to true, base.db is deleted before CacheDatabase.init
     * is called. Boolean.valueOf treats null or any text other than "true" (ignoring case) as
     * false. Exceptions are swallowed, and init runs in every case.
     */
    protected void initializeDatabase()
    {
        if (settingsElement != null) {
            try {
                Boolean deleteDatabase = Boolean.valueOf(XmlUtils.getElementText(settingsElement, "DeleteDatabase"));

                FileLogger.debugFormat("BaseApplication", String.format("initializeDatabase() - delete database=%b", deleteDatabase));

                if (deleteDatabase) {
                    Context context = getApplicationContext();
                    context.deleteDatabase("base.db");
                }
            } catch (Exception ex) {
            }
        }

        CacheDatabase.init(getApplicationContext());
    }

    public TextToSpeech getTextToSpeech() {
        return textToSpeech;
    }

    /**
     * The engine is created here, but the language is chosen later in onInit. On failure onInit
     * sets the field back to null, so getTextToSpeech can return null after startup.
     */
    private void initializeSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    Locale locale = Locale.getDefault();

                    FileLogger.debugFormat("BaseApplication", String.format("initializeSpeech().onInit() - default locale = %s", locale.toLanguageTag()));

                    int tmpResult = checkLanguageAvailability(locale);

                    // German, English and Italian are used only if the engine reports more than
                    // language-only support: 1 or 2 mean a country or country-variant match, 0
                    // language only, and negative values missing data or no support. A de-DE
                    // device with German data for Germany gets 1 and the language is set; a result
                    // of 0 returns without calling setLanguage.
                    switch (locale.getLanguage()) {
                        case "de":
                        case "en":
                        case "it": {
                            if (tmpResult > 0) {
                                FileLogger.debugFormat("BaseApplication", String.format("initializeSpeech().onInit() - setting speech language to '%s'", locale.toString()));

                                textToSpeech.setLanguage(locale);
                            } else {
                                FileLogger.debugFormat("BaseApplication", String.format("initializeSpeech().onInit() - default language '%s' not available", locale.toLanguageTag()));
                            }

                            return;
                        }
                    }

                    FileLogger.debugFormat("BaseApplication", String.format("initializeSpeech().onInit() - default language '%s' not supported, using english", locale.getLanguage()));

                    // Any other default language, for example fr, falls through to plain English.
                    locale = Locale.ENGLISH;

                    tmpResult = checkLanguageAvailability(locale);

                    // English without a country can at most be LANG_AVAILABLE (0), which is
                    // enough here.
                    if (tmpResult >= 0) {
                        textToSpeech.setLanguage(locale);
                    } else {
                        FileLogger.debugFormat("BaseApplication", "initializeSpeech().onInit() - english language not supported, no text to speech available");

                        // A null field tells callers of getTextToSpeech that speech is
                        // unavailable.
                        textToSpeech = null;
                    }
                } else {
                    FileLogger.debugFormat("BaseApplication", "initializeSpeech() - error");

                    textToSpeech = null;
                }
            }

            // Queries the engine for the locale and only logs which result constant came back; the
            // raw value is returned so each caller can apply its own threshold.
            private int checkLanguageAvailability(Locale locale)
            {
                int tmpResult = textToSpeech.isLanguageAvailable(locale);

                switch (tmpResult) {
                    case TextToSpeech.LANG_AVAILABLE: {
                        FileLogger.debugFormat("BaseApplication", String.format("onInit() - result of language available for locale %s is LANG_AVAILABLE", locale.toString()));
                        break;
                    }
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE: {
                        FileLogger.debugFormat("BaseApplication", String.format("onInit() - result of language available for locale %s is LANG_COUNTRY_AVAILABLE", locale.toString()));
                        break;
                    }
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE: {
                        FileLogger.debugFormat("BaseApplication", String.format("onInit() - result of language available for locale %s is LANG_COUNTRY_VAR_AVAILABLE", locale.toString()));
                        break;
                    }
                    case TextToSpeech.LANG_MISSING_DATA: {
                        FileLogger.debugFormat("BaseApplication", String.format("onInit() - result of language available for locale %s is LANG_MISSING_DATA", locale.toString()));
                        break;
                    }
                    case TextToSpeech.LANG_NOT_SUPPORTED: {
                        FileLogger.debugFormat("BaseApplication", String.format("onInit() - result of language available for locale %s is LANG_NOT_SUPPORTED", locale.toString()));
                        break;
                    }
                }

                return tmpResult;
            }
        });
    }

    public abstract String getAppTag();

    public abstract String describeDeviceType(DeviceType deviceType);

    public abstract CharSequence describeDeviceModel(DeviceModel deviceModel);

    /**
     * Opens the file and console loggers under the subclass tag, then sets the log level from
     * preferences (default DEBUG). It then prunes old logs beyond the configured maximum (default
     * 3). A valid LogLevel in Settings.xml then overrides the preference. Must run after onCreate,
     * because preferences is assigned there.
     */
    public void initialize()
    {
        FileLogger.open(getApplicationContext(), getAppTag(), null);

        ConsoleLog.open(getApplicationContext(), getAppTag(), null);

        FileLogger.setLevel(FileLogger.LogLevel.valueOf(preferences.getString("pref_key_log_level", "DEBUG")));

        FileLogger.deleteOldLogs(preferences.getInt("pref_key_logMaxFiles", 3));

        if (settingsElement == null) {
            return;
        }

        try {
            String tmpValue = XmlUtils.getElementText(settingsElement, "LogLevel");

            if (tmpValue != null) {
                FileLogger.setLevel(FileLogger.LogLevel.valueOf(tmpValue));
            }
        } catch (Exception ex) {
            FileLogger.error("BaseApplication", "", ex);
        }
    }

    /**
     * Prints the stack trace, dumps logcat into logFile, then ends the process with status 1.
     * System.exit does not return, so nothing after it runs.
     */
    protected void handleUncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace();

        writeLogFile();

        System.exit(1);
    }

    /**
     * Writes a header of SDK level, device and version code, then the whole current logcat buffer,
     * into logFile. A missing package entry leaves info null, and the version is written as
     * "(null)".
     */
    private void writeLogFile() {
        PackageManager manager = getPackageManager();

        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }

        String model = Build.MODEL;

        // Prefixes the manufacturer unless the model already starts with it: manufacturer "Foo"
        // with model "Bar 2" gives "Foo Bar 2", while model "Foo Bar 2" stays as is.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;

        InputStreamReader inputReader = null;
        FileWriter fileWriter = null;

        try {
            logFile.getParentFile().mkdirs();

            // -d dumps the existing log and exits instead of following it, so the read loop below
            // reaches end of stream; -v time adds a timestamp to each line.
            Process process = Runtime.getRuntime().exec("logcat -d -v time");

            inputReader = new InputStreamReader(process.getInputStream());

            fileWriter = new FileWriter(logFile);

            fileWriter.write("Android version: " + Build.VERSION.SDK_INT + "\n");
            fileWriter.write("Device: " + model + "\n");
            fileWriter.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

            char[] buffer = new char[10000];

            // Copies in chunks of up to 10000 chars until read returns -1 at the end of the logcat
            // output.
            do {
                int n = inputReader.read(buffer, 0, buffer.length);

                if (n == -1)
                    break;

                fileWriter.write(buffer, 0, n);
            }
            while (true);

            inputReader.close();
            fileWriter.close();
        } catch (IOException ex) {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException closeEx) {
                }
            }

            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException closeEx) {
                }
            }
        }
    }

    /**
     * The order matters here. preferences must exist before initializeDarkMode, and
     * settingsElement must be read before initializeSettings and initializeDatabase use it. The
     * crash handler is installed last, after logFile is set, because writeLogFile needs that
     * field.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        backupManager = new BackupManager(getApplicationContext());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        initializeDarkMode();

        settingsElement = readSettings();

        initializeSettings();

        initializeDatabase();

        initializeSpeech();

        File tmpLogDir = new File(getExternalCacheDir(), "log");

        FileLogger.debugFormat("BaseApplication", String.format("onCreate() - LogDir=%s", tmpLogDir));

        // %tF formats the start date as year-month-day. The name is fixed here, so a crash on a
        // later day still writes to the file named for the day the process started.
        logFile = new File(tmpLogDir, String.format("LorreTecPlus-%tF-cat.log", new Date()));

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex);
            }
        });
    }

    /**
     * True only when the package name exactly equals the fixed application id below; any other id,
     * including one with a suffix, gives false.
     */
    public boolean isLorreTecApp() {
        return getPackageName().equals("de.meltetor.blue.battery");
    }
}
