package de.meltetor.bblib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import base.XmlRes;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDefaultsTest {

    @Test
    public void defaultsAreStoredWithTheTypesTheirReadersUse() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.setDefaultValues(context, XmlRes.preferences, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // number pickers store ints
        assertEquals(60, prefs.getInt("pref_key_graphMaxDbEntries2", -1));
        assertEquals(14, prefs.getInt("pref_key_chartTextsize", -1));
        assertEquals(1, prefs.getInt("pref_key_device_bb_user_settings_DischargeLimitPercent", -1));
        assertEquals(1, prefs.getInt("pref_bb_notification_settings_repeat_delay_key", -1));
        // lists store strings
        assertEquals("360", prefs.getString("pref_key_recordFrequency", null));
        assertEquals("DEBUG", prefs.getString("pref_key_log_level", null));
        assertTrue(prefs.getBoolean("pref_key_scanOnStart", false));
    }
}
