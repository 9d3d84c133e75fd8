/*
 * Robolectric tests that build GeneralSettingsActivity, with or without a device in its intent,
 * and inspect the preference fragment it places in R.id.settingsContainer. They check the
 * summaries shown on open. They also check that the log-level and day/night choices take effect at
 * once in FileLogger and AppCompatDelegate, that the device-dependent entries stay, and that
 * sharing the log sends every file of the log folder. The logger flag and the default night mode
 * they change are static, so the changes outlive each test.
 */
package de.meltetor.blue.battery.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import app.base.BleDevice;
import app.base.DeviceInfo;
import app.logging.FileLogger;
import de.meltetor.blue.battery.R;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsActivityTest {

    private static PreferenceFragmentCompat fragmentOf(GeneralSettingsActivity activity) {
        // Runs what setup left queued on the main looper, such as a pending fragment commit,
        // before the lookup. The cast throws if the container holds a fragment of another type.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    @Test
    public void opensWithItsPreferencesAndAppliesLogLevelAndNightMode() {
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragmentOf(activity);

        assertEquals("1.0", fragment.findPreference("pref_key_app_version").getSummary().toString());
        assertEquals("7 days", fragment.findPreference("pref_key_keepDaydataDays").getSummary().toString());
        // opened from the scan screen, without a device: the device-dependent entries stay
        assertNotNull(fragment.findPreference("pref_key_red_if_negative"));

        ListPreference logLevel = fragment.findPreference("pref_key_log_level");
        // ERROR is set first and then DEBUG, so the switch is seen in both directions. The summary
        // shows the entry label Error rather than the stored value.
        logLevel.setValue("ERROR");
        assertFalse(FileLogger.isDebugEnabled());
        assertEquals("Error", logLevel.getSummary().toString());
        logLevel.setValue("DEBUG");
        assertTrue(FileLogger.isDebugEnabled());

        ListPreference dayNight = fragment.findPreference("pref_key_day_night_mode");
        // The stored value 10 is expected to force night mode in the process-wide default.
        dayNight.setValue("10");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void deviceFromTheOnlineScreenKeepsItsEntries() {
        DeviceInfo info = new DeviceInfo("C0:00:00:00:00:01");
        info.setModel("BB20");
        info.setPnp("0000000020");
        info.setVersion("409");
        // Unlike the first test, the device goes into the intent under this exact extra key, so
        // the fragment is built for a device.
        Intent intent = new Intent().putExtra("com.example.bblib.settings.BaseGeneralSettingsActivity.DEVICE",
                new BleDevice("C0:00:00:00:00:01", "Battery", info));
        PreferenceFragmentCompat fragment = fragmentOf(
                Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup().get());

        assertNotNull(fragment.findPreference("pref_key_red_if_negative"));
        assertNotNull(fragment.findPreference("pref_key_history_as_line2"));
        assertNotNull(fragment.findPreference("pref_key_solar_value"));
    }

    @Test
    public void shareLogCarriesTheLogFiles() throws Exception {
        GeneralSettingsActivity activity = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        // The files are written before the menu click, so the share has exactly these two files to
        // carry.
        File logDir = new File(activity.getExternalCacheDir(), "log");
        logDir.mkdirs();
        for (String name : new String[] {"a.log", "b.log"}) {
            try (FileWriter writer = new FileWriter(new File(logDir, name))) {
                writer.write(name);
            }
        }

        assertTrue(shadowOf(activity).clickMenuItem(R.id.shareLogItem));

        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> paths = new ArrayList<>();
        for (Uri uri : streams) {
            // Each file must go out as a content URI with the app's FileProvider authority, its
            // last segment being the file name; the order is not checked.
            assertEquals("de.meltetor.blue.battery.fileprovider", uri.getAuthority());
            paths.add(uri.getLastPathSegment());
        }
        assertEquals(2, paths.size());
        assertTrue(paths.contains("a.log") && paths.contains("b.log"));
    }
}
