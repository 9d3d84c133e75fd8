/*
 * Checks how preference defaults are stored in SharedPreferences. The main preference XML must
 * store ints for number pickers and strings for list entries, since readers call getInt or
 * getString and a wrong type would throw ClassCastException. RelaisOnOffPreference must persist
 * the default declared in its attributes, while its range string is formatted with six decimals.
 */
package de.meltetor.bblib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import base.XmlRes;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDefaultsTest {

    @Test
    public void defaultsAreStoredWithTheTypesTheirReadersUse() {
        Context context = RuntimeEnvironment.getApplication();
        // readAgain true applies the XML defaults even if they were applied before in this
        // process.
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

    @Test
    public void relayRangeTakesItsDeclaredDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // The attribute set declares only a key and a default, with the two range ends separated
        // by a comma.
        RelaisOnOffPreference range = new RelaisOnOffPreference(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "relay_range")
                .addAttribute(android.R.attr.defaultValue, "40,70")
                .build());
        PreferenceManager manager = new PreferenceManager(context);
        PreferenceScreen screen = manager.createPreferenceScreen(context);
        // Adding the preference to a screen attaches it to the manager, and that attachment is
        // when a Preference applies and persists its default value.
        screen.addPreference(range);

        // The range string prints both ends with six decimals, so 40 reads "40.000000".
        assertEquals("40.000000,70.000000", range.getRangeString());
        // What is persisted is the declared text "40,70" itself, not the formatted range string.
        assertEquals("40,70", PreferenceManager.getDefaultSharedPreferences(context).getString("relay_range", null));
    }
}
