package de.meltetor.bblib.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.d_2;

import app.base.BaseApplication;
import app.base.BleDevice;
import app.base.StringRes;
import app.base.StyleIds;
import app.logging.AppDialogs;
import app.logging.FileLogger;
import app.settings.PreferenceHelper;
import app.theme.AppThemeManager;
import de.meltetor.bblib.DeviceType;

/**
 * Settings screen for general and chart options. Summaries are filled in once when the screen is
 * built, and again for each shared-preference change while the listener is registered.
 */
public abstract class BaseGeneralSettingsFragment extends d_2 implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private PreferenceGroup generalSettingsGroup;
	private PreferenceGroup currentChartSettingsGroup;
	private PreferenceGroup historyChartSettingsGroup;
	private BleDevice blueDevice;

	@Override
	public void u0(Bundle savedInstanceState)
	{
		super.u0(savedInstanceState);
	}

	@Override
	public void K0()
	{
		super.K0();
		// Paired with the registration in P0, so change callbacks arrive only between P0 and K0.
		U1().z().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void P0()
	{
		super.P0();
		U1().z().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void Y1(Bundle arg0, String arg1)
	{
		g2(StyleIds.generalSettings, arg1);

		generalSettingsGroup = (PreferenceGroup) T1().a("pref_key_general_settings");
		PreferenceGroup generalChartSettingsGroup = (PreferenceGroup) T1().a("pref_key_general_chart_settings");
		currentChartSettingsGroup = (PreferenceGroup) T1().a("pref_key_current_chart_settings");
		PreferenceGroup dayChartSettingsGroup = (PreferenceGroup) T1().a("pref_key_day_chart_settings");
		historyChartSettingsGroup = (PreferenceGroup) T1().a("pref_key_history_chart_settings");

        // Without arguments nothing is removed. With arguments but no device, every
        // device-specific preference below is removed.
        if (u() != null)
        {
            blueDevice =  u().getParcelable("de.exampledev.bblib.settings.BaseGeneralSettingsActivity.DEVICE");
			FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("onCreatePreferences() - BlueDevice=%s", blueDevice));
            if (blueDevice == null || blueDevice.getDeviceType() == DeviceType.BlueSun)
            {
                // Beim Blue-Sunny gibt es keine rote Anzeige und keinen Animations-Effekt
				PreferenceHelper.removePreference(T1(), generalSettingsGroup, "pref_key_red_if_negative");
				PreferenceHelper.removePreference(T1(), generalSettingsGroup, "pref_key_animate_magic_eye");
				PreferenceHelper.removePreference(T1(), historyChartSettingsGroup, "pref_key_history_as_line2");
            }

            // This check is independent of the one above, so one device can lose both sets.
            if (blueDevice == null || blueDevice.isBasicModel())
            {
                // Beim Blue-Sunny gibt es keinen Solar-Anschluss
				PreferenceHelper.removePreference(T1(), currentChartSettingsGroup, "pref_key_solar_value");
            }
        }

		Preference preference = T1().a("pref_key_app_version");
		try
		{
			String version = p().getPackageManager().getPackageInfo(p().getPackageName(), 0).versionName;
			preference.y0(version);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Falls back to a fixed resource text when the package lookup fails.
			preference.x0(StringRes.appVersionNotFound);
		}

		// we have to do an initial summary update
		updatePreferenceTree(U1());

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
	 * Makes one preference show the dialogText dialog on click. Keys not found under U1() are
	 * ignored silently.
	 */
	public void setPreferenceClickAction(String key, final int dialogText)
	{
		final Preference preference = U1().J0(key);
		if (preference == null)
		{
			return;
		}

		preference.u0(new Preference.e_2()
		{
			@Override
			public boolean a(Preference p)
			{
				// For a switch, I0 receives the negation of H0 before the dialog opens. Every
				// click returns true.
				if (p instanceof SwitchPreferenceCompat)
				{
					SwitchPreferenceCompat swp = (SwitchPreferenceCompat)p;
					swp.I0(!swp.H0());
				}
				AppDialogs.showDialogResource(BaseGeneralSettingsFragment.this.p(), dialogText);
				return true;
			}
		});
	}



	/**
	 * Recurses into groups. Only leaves reach updatePreference, so groups themselves get no
	 * summary.
	 */
	protected void updatePreferenceTree(Preference preference)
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

    /**
     * Sets the summary for one preference by key; log level and day-night mode also apply their
     * setting here. Keys without a case go to the default branch.
     */
    protected void updatePreference(Preference pref)
    {

        if (pref == null)
        {
            return;
        }

        String key = pref.o();

        FileLogger.verbose("BaseGeneralSettingsFragment", String.format("updatePreferences() - preference=%s",key));

        switch (key)
        {
            case "pref_key_scalableY":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.scalableYSummaryOn, StringRes.scalableYSummaryOff);
                break;

            case "pref_key_synchronize_viewport":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.synchronizeViewportSummaryOn, StringRes.synchronizeViewportSummaryOff);
                break;

            case "pref_key_graphMaxEntries2":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.graphMaxEntriesSummary);
				break;

            case "pref_key_graphMaxDbEntries2":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.graphMaxDbEntriesSummary);
				break;

            case "pref_key_keepDaydataDays":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.keepDaydataDaysSummary);
				break;

            case "pref_key_logMaxFiles":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.logMaxFilesSummary);
				break;

            case "pref_key_log_level":
                // This key must belong to a ListPreference, or the cast throws ClassCastException.
                ListPreference logLevelPreference = (ListPreference) pref;
                String value = logLevelPreference.R0();
                // The stored value must equal a FileLogger.LogLevel constant name exactly, or
                // valueOf throws IllegalArgumentException. This also runs on the initial pass, so
                // the saved level is applied when the screen opens.
                FileLogger.setLevel(FileLogger.LogLevel.valueOf(value));
                CharSequence entry = logLevelPreference.P0();
                pref.y0(entry);
                FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("updatePreferences() - Log-Level Value=%s, Entry=%s", value, entry));
                break;

            case "pref_key_day_night_mode":
                ListPreference dayNightModePreference = (ListPreference) pref;
                String dayNightModeValue = dayNightModePreference.R0();
                CharSequence dayNightModeEntry = dayNightModePreference.P0();
                FileLogger.debugFormat("BaseGeneralSettingsFragment", String.format("updatePreferences() - Day-Night-Mode Value=%s, Entry=%s", dayNightModeValue, dayNightModeEntry));
                // Values other than "10", "20" and "30" change no mode, but the entry is still
                // shown as the summary.
                switch (dayNightModeValue)
                {
                    case "10":
                        // Also runs on the initial summary pass, so opening the screen re-applies
                        // the stored mode.
                        AppThemeManager.setNightMode(2);
                        break;

                    case "20":
                        AppThemeManager.setNightMode(1);
                        break;

                    case "30":
                        AppThemeManager.setNightMode(-1);
                        break;
                }

                pref.y0(dayNightModeEntry);
                break;

            case "pref_key_red_if_negative":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.redIfNegativeSummaryOn, StringRes.redIfNegativeSummaryOff);
                break;

            case "pref_key_solar_value":
                ListPreference listPreference = (ListPreference) pref;
                pref.y0(p().getString(StringRes.solarValueSummary, listPreference.P0()));
                break;

            case "pref_key_recordFrequency":
				PreferenceHelper.setSummaryFromList(p(), pref, StringRes.recordFrequencySummary);
				break;

            case "pref_key_keepCurrentdataHours":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.keepCurrentdataHoursSummary);
				break;

            case "pref_key_chartTextsize":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.chartTextsizeSummary);
				break;

            case "pref_key_history_as_line2":
                String historyAsLineValue = ((ListPreference) pref).R0();
                // Any other value leaves the summary as it was.
                switch (historyAsLineValue)
                {
                    case "10":
                        pref.x0(StringRes.historyAsLineSummary10);
                        break;

                    case "20":
                        pref.x0(StringRes.historyAsLineSummary20);
                        break;

                    case "30":
                        pref.x0(StringRes.historyAsLineSummary30);
                        break;
                }
                break;

            case "pref_key_swipeTabs":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.swipeTabsSummaryOn, StringRes.swipeTabsSummaryOff);
                break;

            case "pref_key_scanTime2":
				PreferenceHelper.setSummaryFromNumber(p(), pref, StringRes.scanTimeSummary);
				break;

            case "pref_key_scanOnStart":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.scanOnStartSummaryOn, StringRes.scanOnStartSummaryOff);
                break;

            case "pref_key_deleteLogEntries":
                PreferenceHelper.setSwitchSummaryRes(p(), pref, StringRes.deleteLogEntriesSummaryOn, StringRes.deleteLogEntriesSummaryOff);
                break;

            default:
                // Other preference types keep their summary. Number pickers show the plain value,
                // e.g. 25 as "25".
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
		// Every change is reported to the backup manager, even for a key without a summary case.
		updatePreference(i(key));
		((BaseApplication)p().getApplication()).getBackupManager().dataChanged();

	}

}
