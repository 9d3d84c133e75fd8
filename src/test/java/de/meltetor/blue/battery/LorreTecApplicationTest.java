/*
 * Checks the LorreTec application object that Robolectric creates for each test: its cache
 * database and device names, its daily log files, the Settings.xml read in onCreate, its
 * text-to-speech language, and the printed form of DeviceInfo. Some tests change the logger level,
 * the developer flags or the default locale, which outlive a single test. Each of those tests sets
 * them back in a finally block, even when an assertion fails.
 */
package de.meltetor.blue.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.base.BaseApplication;
import app.base.DeviceInfo;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

/** The application starts as the LorreTec app with its cache open, its log and its developer settings. */
@RunWith(RobolectricTestRunner.class)
public class LorreTecApplicationTest {

    @Test
    public void startsWithDatabaseAndDescribesDevices() {
        LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
        assertNotNull(CacheDatabase.getInstance());
        assertTrue(application.isLorreTecApp());
        assertEquals(application.getString(R.string.typeBS), application.describeDeviceType(DeviceType.BlueSun));
        // The same code "20" maps to BB20 for LorreTec but to UNKNOWN for BlueSun, so fromCode
        // depends on the device type as well as on the code.
        assertEquals(DeviceModel.BB20, DeviceModel.fromCode(DeviceType.LorreTec, "20"));
        assertEquals(DeviceModel.UNKNOWN, DeviceModel.fromCode(DeviceType.BlueSun, "20"));
    }

    @Test
    public void logsToOneFileADayAtThePreferredLevelAndKeepsTheNewest() throws IOException {
        LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
        File logDir = new File(application.getExternalCacheDir(), "log");
        logDir.mkdirs();
        // Three older logs named the way the logger names its own files; createNewFile returning
        // true proves none of them existed before.
        for (String day : new String[] {"2020-01-01", "2020-01-02", "2020-01-03"}) {
            assertTrue(new File(logDir, application.getAppTag() + "-" + day + ".log").createNewFile());
        }
        // Level INFO drops debug lines, and a limit of 2 files should leave today's log plus only
        // the newest old one, 2020-01-03.
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString("pref_key_log_level", "INFO").putInt("pref_key_logMaxFiles", 2).commit();
        try {
            // initialize reads these preferences, so they are committed first rather than applied
            // later.
            application.initialize();
            FileLogger.debug("Test", "not logged");
            FileLogger.info("Test", "logged");
            FileLogger.flush();
        } finally {
            // The level is set through a static call and stays set after the test, so it goes back
            // to DEBUG for the tests that follow.
            FileLogger.setLevel(FileLogger.LogLevel.DEBUG);
        }

        // %tF yields yyyy-MM-dd, so names sort by date and today's log sorts after the 2020 one.
        String today = String.format("%s-%tF.log", application.getAppTag(), new Date());
        // The console log is another file the logger keeps in this folder and is not one of the
        // daily files counted here.
        String[] files = logDir.list((dir, name) -> !name.endsWith("-console.log"));
        Arrays.sort(files);
        assertEquals(Arrays.asList(application.getAppTag() + "-2020-01-03.log", today), Arrays.asList(files));
        String text = new String(Files.readAllBytes(new File(logDir, today).toPath()));
        assertTrue(text.contains("INFO/Test: logged"));
        // The debug line was written after initialize set INFO, so it never reaches the file.
        assertFalse(text.contains("not logged"));
    }

    @Test
    public void settingsFileSwitchesTheDeveloperOptions() throws IOException {
        LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
        try {
            // The file turns on both developer flags and VERBOSE logging; the flag it does not
            // name, ModifyConfigInfo, stays false.
            writeSettings(application, "true", "VERBOSE");
            application.onCreate();
            assertTrue(BaseApplication.isForcePart1Update());
            assertTrue(BaseApplication.isReadAllDayEntries());
            assertFalse(BaseApplication.isModifyConfigInfo());
            assertTrue(FileLogger.isVerboseEnabled());
        } finally {
            // Rewriting the file with false and DEBUG and running onCreate again resets the static
            // flags and the log level for later tests.
            writeSettings(application, "false", "DEBUG");
            application.onCreate();
        }
    }

    @Test
    public void speechFallsBackToEnglishForAnotherDefaultLanguage() {
        Locale locale = Locale.getDefault();
        // A French default has no match in an engine that offers only US English, which forces the
        // fallback.
        Locale.setDefault(Locale.FRANCE);
        // an engine with US English, which knows English without a country only as a language
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        try {
            LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
            TextToSpeech speech = application.getTextToSpeech();
            // Reports a successful init through the listener the app registered; the language
            // checks below hold only after that.
            shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

            // A second call returns the one engine already made instead of building another.
            assertSame(speech, application.getTextToSpeech());
            // The fallback is plain English without a country, the form the engine accepts.
            assertEquals(Locale.ENGLISH, shadowOf(speech).getCurrentLanguage());
        } finally {
            // Restores the default locale for the tests that follow.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deviceInfoPrintsBeforeItsEntryTimeIsSet() {
        DeviceInfo info = new DeviceInfo("AA:BB:CC:00:00:31");
        info.setModel("BB20");

        // A DeviceInfo with no entry time, version, firmware or PnP set still prints, showing
        // those fields as null.
        assertEquals("DeviceInfo [aAddress=AA:BB:CC:00:00:31, aEntryTime=null, aModel=BB20, aVersion=null,"
                + " aFirmware=null, aPnp=null]", info.toString());
    }

    /**
     * Writes both flags as flag and the given log level into Settings.xml in the app's external
     * files folder; try-with-resources closes the writer so the file is complete before onCreate
     * reads it.
     */
    private static void writeSettings(LorreTecApplication application, String flag, String level) throws IOException {
        try (FileWriter writer = new FileWriter(new File(application.getExternalFilesDir(null), "Settings.xml"))) {
            writer.write("<Settings><ForcePart1Update>" + flag + "</ForcePart1Update><ReadAllDayEntries>" + flag
                    + "</ReadAllDayEntries><LogLevel>" + level + "</LogLevel></Settings>");
        }
    }
}
