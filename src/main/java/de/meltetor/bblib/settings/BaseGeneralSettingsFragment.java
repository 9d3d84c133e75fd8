/*
 * Builds the general settings screen from a preference resource, takes a device from the fragment
 * arguments, and removes the entries that do not apply to that device. It shows the app version
 * and then walks the whole tree once so that every leaf gets its summary. While the fragment is
 * resumed, each shared-preference change refreshes that one entry through the same
 * updatePreference path and reports the change to the application's backup manager. Some keys have
 * side effects beyond the summary: the log level is applied to FileLogger and the day/night choice
 * to AppThemeManager, both on the first walk and on every later change.
 */
package de.meltetor.bblib.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.StringRes;
import app.base.StyleIds;
import app.logging.AppDialogs;
import app.logging.FileLogger;
import app.settings.PreferenceHelper;
import app.theme.AppThemeManager;
import de.meltetor.bblib.DeviceType;

public abstract class BaseGeneralSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{

	/**
	 * Parent groups that are looked up once in onCreatePreferences and used only as the containers
	 * for the device-dependent removals.
	 */
	private PreferenceGroup generalSettingsGroup;
	private PreferenceGroup currentChartSettingsGroup;
	private PreferenceGroup historyChartSettingsGroup;
	/**
	 * Set only when the fragment has arguments; it stays null when there are none, and then no
	 * entry is removed.
	 */
	private BleDevice blueDevice;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the registration in onResume, so change callbacks arrive only between onResume and onPause.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The listener calls getActivity(), so it is registered only while the fragment is resumed
		// and attached.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// Must come first, because every findPreference lookup below searches the tree this call
		// inflates.
		setPreferencesFromResource(StyleIds.generalSettings, rootKey);

		generalSettingsGroup = (PreferenceGroup) getPreferenceManager().findPreference("pref_key_general_settings");
		currentChartSettingsGroup = (PreferenceGroup) getPreferenceManager().findPreference("pref_key_current_chart_settings");
		historyChartSettingsGroup = (PreferenceGroup) getPreferenceManager().findPreference("pref_key_history_chart_settings");

        // With no arguments at all, both removal blocks are skipped; with arguments but no device
        // extra, both blocks run because a null device counts as a match in each condition.
        if (getArguments() != null)
        {
            blueDevice =  getArguments().getParcelable("com.example.bblib.settings.BaseGeneralSettingsActivity.DEVICE");
			FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("onCreatePreferences() - BlueDevice=%s", blueDevice));
            // A null device is handled like a BlueSun, so all three entries are removed from their
            // groups.
            if (blueDevice == null || blueDevice.getDeviceType() == DeviceType.BlueSun)
            {
                // Beim Blue-Sunny gibt es keine rote Anzeige und keinen Animations-Effekt
				PreferenceHelper.removePreference(getPreferenceManager(), generalSettingsGroup, "pref_key_red_if_negative");
				PreferenceHelper.removePreference(getPreferenceManager(), generalSettingsGroup, "pref_key_animate_magic_eye");
				PreferenceHelper.removePreference(getPreferenceManager(), historyChartSettingsGroup, "pref_key_history_as_line2");
            }

            // A null device or a basic model drops the solar value entry from the current-chart
            // group.
            if (blueDevice == null || blueDevice.isBasicModel())
            {
                // Beim Blue-Sunny gibt es keinen Solar-Anschluss
				PreferenceHelper.removePreference(getPreferenceManager(), currentChartSettingsGroup, "pref_key_solar_value");
            }
        }

		Preference preference = getPreferenceManager().findPreference("pref_key_app_version");
		try
		{
			// The version name comes from the package info of the app's own package; if that
			// lookup throws NameNotFoundException, the summary falls back to a fixed string
			// resource.
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			preference.setSummary(version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			preference.setSummary(StringRes.appVersionNotFound);
		}

		// we have to do an initial summary update
		updatePreferenceTree(getPreferenceScreen());

	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference)
	{
		// The framework's default dialog handling runs only when the helper returns null.
		if (PreferenceHelper.showPreferenceDialog(preference, this) == null)
		{
			super.onDisplayPreferenceDialog(preference);
		}

	}

	/**
	 * Makes one preference show the dialogText dialog on click. Keys not found under getPreferenceScreen() are
	 * ignored silently.
	 */
	public void setPreferenceClickAction(String key, final int dialogText)
	{
		// The search covers only the current screen, so a key whose entry was removed in
		// onCreatePreferences is skipped silently.
		final Preference preference = getPreferenceScreen().findPreference(key);
		if (preference == null)
		{
			return;
		}

		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p)
			{
				// For a switch, setChecked receives the negation of isChecked before the dialog opens. Every
				// click returns true.
				if (p instanceof SwitchPreferenceCompat)
				{
					SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat)p;
					switchPreference.setChecked(!switchPreference.isChecked());
				}
				// Returning true tells the framework the click was handled.
				AppDialogs.showDialogResource(BaseGeneralSettingsFragment.this.getActivity(), dialogText);
				return true;
			}
		});
	}



	/**
	 * A recursive depth-first walk: groups are only descended into and get no summary themselves,
	 * and each leaf goes to updatePreference.
	 */
	protected void updatePreferenceTree(Preference preference)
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

        // Null arrives from findPreference when a changed key has no entry on this screen, for
        // example an entry removed for the current device.
        if (pref == null)
        {
            return;
        }

        String key = pref.getKey();

        FileLogger.verbose("BaseGeneralSettingsFragment", String.format("updatePreferences() - preference=%s",key));

        // Keys not listed fall to the default branch, which sets a summary only for text and
        // number-picker entries and leaves all other types as they are.
        switch (key)
        {
            case "pref_key_scalableY":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.scalableYSummaryOn, StringRes.scalableYSummaryOff);
                break;

            case "pref_key_synchronize_viewport":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.synchronizeViewportSummaryOn, StringRes.synchronizeViewportSummaryOff);
                break;

            case "pref_key_graphMaxEntries2":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.graphMaxEntriesSummary);
				break;

            case "pref_key_graphMaxDbEntries2":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.graphMaxDbEntriesSummary);
				break;

            case "pref_key_keepDaydataDays":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.keepDaydataDaysSummary);
				break;

            case "pref_key_logMaxFiles":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.logMaxFilesSummary);
				break;

            case "pref_key_log_level":
                ListPreference logLevelPreference = (ListPreference) pref;
                String value = logLevelPreference.getValue();
                // valueOf needs the stored value to match a LogLevel constant name exactly; any
                // other string throws IllegalArgumentException.
                FileLogger.setLevel(FileLogger.LogLevel.valueOf(value));
                CharSequence entry = logLevelPreference.getEntry();
                // getEntry gives the display label that belongs to the stored value, so the
                // summary shows the label rather than the raw value.
                pref.setSummary(entry);
                FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("updatePreferences() - Log-Level Value=%s, Entry=%s", value, entry));
                break;

            case "pref_key_day_night_mode":
                ListPreference dayNightModePreference = (ListPreference) pref;
                String dayNightModeValue = dayNightModePreference.getValue();
                CharSequence dayNightModeEntry = dayNightModePreference.getEntry();
                FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("updatePreferences() - Day-Night-Mode Value=%s, Entry=%s", dayNightModeValue, dayNightModeEntry));
                // "10" selects night mode, "20" day mode and "30" follow-system; any other value
                // leaves the theme mode unchanged, but the summary is still set below.
                switch (dayNightModeValue)
                {
                    case "10":
                        AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;

                    case "20":
                        AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;

                    case "30":
                        AppThemeManager.setNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                }

                pref.setSummary(dayNightModeEntry);
                break;

            case "pref_key_red_if_negative":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.redIfNegativeSummaryOn, StringRes.redIfNegativeSummaryOff);
                break;

            case "pref_key_solar_value":
                ListPreference listPreference = (ListPreference) pref;
                // The selected entry's label is passed as the format argument of the summary
                // string.
                pref.setSummary(getActivity().getString(StringRes.solarValueSummary, listPreference.getEntry()));
                break;

            case "pref_key_recordFrequency":
				PreferenceHelper.setSummaryFromList(getActivity(), pref, StringRes.recordFrequencySummary);
				break;

            case "pref_key_keepCurrentdataHours":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.keepCurrentdataHoursSummary);
				break;

            case "pref_key_chartTextsize":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.chartTextsizeSummary);
				break;

            case "pref_key_history_as_line2":
                String historyAsLineValue = ((ListPreference) pref).getValue();
                // A value other than "10", "20" or "30" leaves whatever summary the entry already
                // had.
                switch (historyAsLineValue)
                {
                    case "10":
                        pref.setSummary(StringRes.historyAsLineSummary10);
                        break;

                    case "20":
                        pref.setSummary(StringRes.historyAsLineSummary20);
                        break;

                    case "30":
                        pref.setSummary(StringRes.historyAsLineSummary30);
                        break;
                }
                break;

            case "pref_key_swipeTabs":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.swipeTabsSummaryOn, StringRes.swipeTabsSummaryOff);
                break;

            case "pref_key_scanTime2":
				PreferenceHelper.setSummaryFromNumber(getActivity(), pref, StringRes.scanTimeSummary);
				break;

            case "pref_key_scanOnStart":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.scanOnStartSummaryOn, StringRes.scanOnStartSummaryOff);
                break;

            case "pref_key_deleteLogEntries":
                PreferenceHelper.setSwitchSummaryRes(getActivity(), pref, StringRes.deleteLogEntriesSummaryOn, StringRes.deleteLogEntriesSummaryOff);
                break;

            default:
                // Text entries show their raw text. Number pickers show their integer value in
                // decimal, for example 42 becomes "42".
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
		// The backup manager is notified for every changed key, including keys with no entry on
		// this screen, where updatePreference returns early.
		updatePreference(findPreference(key));
		((BaseApplication)getActivity().getApplication()).getBackupManager().dataChanged();

	}

}
