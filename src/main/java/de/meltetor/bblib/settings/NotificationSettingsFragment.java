/*
 * Shows the notification settings from a resource and fills summaries for the delay, text and
 * number-picker entries. It keeps the repeat count and repeat delay entries enabled only when both
 * the main activate switch and the repeat switch are on. The enabled state is computed the same
 * way whichever of the two switches is handled, so the full walk in onStart and a later single
 * toggle give the same result.
 */
package de.meltetor.bblib.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.base.BleDevice;
import app.base.StringRes;
import app.base.StyleIds;
import app.logging.FileLogger;
import app.settings.PreferenceHelper;

/**
 * Notification settings. The whole tree is refreshed on each onStart, and single keys on each change
 * while the listener is registered between onResume and onPause.
 */
public class NotificationSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Read from the arguments in onCreatePreferences; within this class it is only logged.
	 */
	protected BleDevice blueDevice;

	@Override
	public void onPause()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onPause() - ");
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onResume() - ");
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStart()
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onStart() - ");
		super.onStart();
		// onStart runs before onResume registers the listener, so the enabled states and summaries
		// match the stored values each time the screen comes back.
		updatePreferenceTree(getPreferenceScreen());
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onCreatePreferences() - ");

		setPreferencesFromResource(StyleIds.notificationSettings, rootKey);

		// The device extra uses the same name as BaseDeviceSettingsActivity's sender.
		blueDevice =  getArguments().getParcelable("com.example.bblib.settings.BaseDeviceSettingsActivity.DEVICE");
		FileLogger.debugFormat("NotificationSettingsFragment", String.format("onCreatePreferences() - BlueDevice=%s", blueDevice));
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference)
	{
		if (PreferenceHelper.showPreferenceDialog(preference, this) == null)
		{
			super.onDisplayPreferenceDialog(preference);
		}

	}

	/**
	 * The key must name a switch on this screen: another type throws ClassCastException, and a
	 * missing key returns null, which isSwitchChecked then dereferences.
	 */
	protected SwitchPreferenceCompat getSwitchPreference(String key)
	{
		return (SwitchPreferenceCompat) getPreferenceManager().findPreference(key);
	}

	protected boolean isSwitchChecked(String key)
	{
		return getSwitchPreference(key).isChecked();
	}

	void updatePreferenceTree(Preference preference)
	{
		if (preference instanceof PreferenceGroup)
		{
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
			{
				updatePreferenceTree(preferenceGroup.getPreference(i));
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

		String key = pref.getKey();

		FileLogger.debugFormat("NotificationSettingsFragment", "updatePreferences() - key=%s", key);

		switch (key)
		{
			case "pref_bb_notification_settings_activate_key":
			{
				// Example: main switch on and repeat switch off enables the repeat switch but
				// disables count and delay.
				boolean activated = isSwitchChecked(key);
				getPreferenceManager().findPreference("pref_bb_notification_settings_repeat_active_key").setEnabled(activated);
				// Count and delay are enabled only when both switches are checked.
				activated = isSwitchChecked("pref_bb_notification_settings_repeat_active_key") && activated;
				getPreferenceManager().findPreference("pref_bb_notification_settings_repeat_count_key").setEnabled(activated);
				getPreferenceManager().findPreference("pref_bb_notification_settings_repeat_delay_key").setEnabled(activated);
			}
			break;

			case "pref_bb_notification_settings_repeat_active_key":
			{
				// Count and delay need both the repeat switch and the main switch.
				boolean activated = isSwitchChecked(key) && isSwitchChecked("pref_bb_notification_settings_activate_key");
				getPreferenceManager().findPreference("pref_bb_notification_settings_repeat_count_key").setEnabled(activated);
				getPreferenceManager().findPreference("pref_bb_notification_settings_repeat_delay_key").setEnabled(activated);
			}
			break;

			case "pref_bb_notification_settings_repeat_delay_key":
				// The delay value goes through the helper's number formatting with the delay
				// summary resource.
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.notificationRepeatDelaySummary);
				break;

			default:
				if (pref instanceof EditTextPreference)
				{
					EditTextPreference editTextPreference = (EditTextPreference) pref;
					pref.setSummary(editTextPreference.getText());
				}
				else if (pref instanceof NumberPickerPreference)
				{
					NumberPickerPreference numberPickerPreference = (NumberPickerPreference) pref;
					pref.setSummary(String.valueOf(numberPickerPreference.getValue()));
				}

				break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Refreshes only the changed entry; unlike the general screen, no backup notification is
		// sent here.
		updatePreference(findPreference(key));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		FileLogger.debugFormat("NotificationSettingsFragment", "onCreate() - ");
		super.onCreate(savedInstanceState);
	}

}
