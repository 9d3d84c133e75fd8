package de.meltetor.bblib.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.d_2;

import app.base.BleDevice;
import app.base.StringRes;
import app.base.StyleIds;
import app.logging.FileLogger;
import app.settings.PreferenceHelper;

/**
 * Notification settings. The whole tree is refreshed on each R0, and single keys on each change
 * while the listener is registered between P0 and K0.
 */
public class NotificationSettingsFragment extends d_2 implements SharedPreferences.OnSharedPreferenceChangeListener
{
	protected BleDevice blueDevice;

	@Override
	public void K0()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onPause() - ");
		super.K0();
		U1().z().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void P0()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onResume() - ");
		super.P0();
		U1().z().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void R0()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onStart() - ");
		super.R0();
		updatePreferenceTree(U1());
	}

	@Override
	public void Y1(Bundle arg0, String arg1)
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onCreatePreferences() - ");

		g2(StyleIds.notificationSettings, arg1);

		// This key differs from the one read by BaseGeneralSettingsFragment, so arguments must be
		// supplied under this exact name.
		blueDevice =  u().getParcelable("de.exampledev.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
		FileLogger.debugFormat("NotificationSettingsFragment", String.format("onCreatePreferences() - BlueDevice=%s", blueDevice));
	}

	@Override
	public void f(Preference preference)
	{
		if (PreferenceHelper.showPreferenceDialog(preference, this) == null)
		{
			super.f(preference);
		}

	}

	/**
	 * The key must name a SwitchPreferenceCompat in this screen; any other type throws
	 * ClassCastException.
	 */
	protected SwitchPreferenceCompat getSwitchPreference(String key)
	{
		Preference p = T1().a(key);
		return (SwitchPreferenceCompat) p;
	}

	protected boolean isSwitchChecked(String key)
	{
		return getSwitchPreference(key).H0();
	}

	/**
	 * Recurses into groups; only leaves are updated.
	 */
	void updatePreferenceTree(Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.N0(); i++)
			{
				updatePreferenceTree(preferenceGroup.M0(i));
			}
		}
		else
		{
			updatePreference(preference);
		}
	}

	protected void updatePreference(Preference pref)
	{

		if (pref == null)
		{
			return;
		}

		String key = pref.o();

		FileLogger.debugFormat("NotificationSettingsFragment", "updatePreferences() - key=%s", key);

		switch (key)
		{
			case "pref_bb_notification_settings_activate_key":
			{
				boolean activated = isSwitchChecked(key);
				T1().a("pref_bb_notification_settings_repeat_active_key").m0(activated);
				// Count and delay get true only when both the main switch and the repeat switch
				// are checked. The repeat switch follows the main switch alone.
				activated = isSwitchChecked("pref_bb_notification_settings_repeat_active_key") && activated;
				T1().a("pref_bb_notification_settings_repeat_count_key").m0(activated);
				T1().a("pref_bb_notification_settings_repeat_delay_key").m0(activated);
			}
			break;

			case "pref_bb_notification_settings_repeat_active_key":
			{
				// Only the repeat switch is checked here; the main switch's state is not
				// consulted.
				boolean activated = isSwitchChecked(key);
				T1().a("pref_bb_notification_settings_repeat_count_key").m0(activated);
				T1().a("pref_bb_notification_settings_repeat_delay_key").m0(activated);
			}
			break;

			case "pref_bb_notification_settings_repeat_delay_key":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.notificationRepeatDelaySummary);
				break;

			default:
				if (pref instanceof EditTextPreference)
				{
					EditTextPreference editTextPreference = (EditTextPreference) pref;
					pref.y0(editTextPreference.O0());
				}
				else if (pref instanceof NumberPickerPreference)
				{
					NumberPickerPreference numberPickerPreference = (NumberPickerPreference) pref;
					pref.y0(String.valueOf(numberPickerPreference.getValue()));
				}

				break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String key)
	{
		updatePreference(i(key));
	}

	@Override
	public void u0(Bundle savedInstanceState)
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onCreate() - ");
		super.u0(savedInstanceState);
	}

}
