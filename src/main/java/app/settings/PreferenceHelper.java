package app.settings;

import android.content.Context;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import de.meltetor.bblib.settings.NumberPickerPreference;
import de.meltetor.bblib.settings.TemperaturePreference;
import de.meltetor.bblib.settings.TimePreference;

import app.logging.FileLogger;

/**
 * Diverse metoder f√∂r inst√§llningar.
 */
public class PreferenceHelper
{
	/**
	 * Visar inst√§llningsdialogen.
	 *
	 * @param preference Inst√§llningen som skall √§ndras
	 * @param callbackFragment referens till callback
	 * @return Dialogen som visas
	 */
	public static DialogFragment showPreferenceDialog(Preference preference,
												 PreferenceFragmentCompat callbackFragment)
	{
		// Only the three custom preference types get a dialog. For any other type null is returned
		// and nothing is shown, so the caller must handle those itself.
		PreferenceDialogFragmentCompat tempFragment = null;
		// This test must stay before the NumberPickerPreference test. The temperature dialog also
		// treats its preference as a NumberPickerPreference, so a TemperaturePreference would
		// otherwise get the plain number dialog.
		if (preference instanceof TemperaturePreference)
		{
			tempFragment = TemperaturePreferenceDialog.newTemperatureInstance(preference.getKey());
		}
		else if (preference instanceof NumberPickerPreference)
		{
			tempFragment = NumberPickerPreferenceDialog.newInstance(preference.getKey());
		}
		else if (preference instanceof TimePreference)
		{
			tempFragment = TimePreferenceDialog.newInstance(preference.getKey());
		}
		if (tempFragment != null)
		{
			tempFragment.setTargetFragment(callbackFragment, 0);
			// This is the same tag string the androidx preference fragment uses for its own
			// dialogs; keep them identical.
			tempFragment.show(callbackFragment.getParentFragmentManager(),
				"androidx.preference.PreferenceFragment.DIALOG");
		}
		return tempFragment;
	}

	public static void removePreference(final PreferenceManager inpPreferenceManager, final PreferenceGroup inpPreferenceGroup, final String inpKeyName)
	{
		// A missing key is only logged, so removing the same key twice does no harm.
		Preference tempPreference = inpPreferenceManager.findPreference(inpKeyName);
		if (tempPreference != null)
		{
			FileLogger.debugFormat("PreferenceHelper", String.format("removePreference() - removing preference %s from group %s", inpKeyName, inpPreferenceGroup.getKey()));
			inpPreferenceGroup.removePreference(tempPreference);
		}
		else
		{
			FileLogger.debugFormat("PreferenceHelper", String.format("removePreference() - preference %s not found in group %s", inpKeyName, inpPreferenceGroup.getKey()));
		}
	}

	/**
	 * Sets InputType of an {@link EditTextPreference}.
	 *
	 * @param aPref      Preference
	 * @param aInputType Input type
	 */
	public static void setInputType(EditTextPreference aPref, final int aInputType)
	{

		// The listener runs each time the dialog's EditText is bound, so the input type holds on
		// every opening. It replaces any bind listener set earlier.
		aPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener()
		{
			@Override
			public void onBindEditText(EditText aEditText)
			{
				aEditText.setInputType(aInputType);
			}
		});
	}

	/**
	 * Visar flyttalet som sammanfattning.
	 *
	 * @param aContext  Kontext
	 * @param aPreference Inst√§llning
	 * @param aResId    Resurs med formatering av texten
	 */
	public static void setSummaryFloat(Context aContext, Preference aPreference, int aResId)
	{
		try
		{
			// A comma is read as the decimal point. Only NumberFormatException is caught, which
			// leaves the summary unchanged; a preference that is not an EditTextPreference still
			// throws ClassCastException.
			aPreference.setSummary(aContext.getString(aResId,
				Float.valueOf(((EditTextPreference) aPreference).getText().replace(',', '.'))));
		}
		catch (NumberFormatException tempError)
		{

		}
	}

	/**
	 * Visar inst√§llningen som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inst√§llning
	 * @param aResId     Resurs med formatering av texten
	 */
	public static void setSummaryText(Context aContext, Preference aPreference, int aResId)
	{
		aPreference.setSummary(aContext.getString(aResId,
			((EditTextPreference) aPreference).getText()));
	}

	/**
	 * Visar inst√§llningen som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inst√§llning
	 * @param aResId     Resurs med formatering av texten
	 */
	public static void setSummaryFromList(Context aContext, Preference aPreference, int aResId)
	{
		// Throws ClassCastException unless aPreference is a ListPreference.
		aPreference.setSummary(aContext.getString(aResId,
			((ListPreference) aPreference).getValue()));
	}

	/**
	 * Visar talet i en inställning som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inställning
	 * @param aResId     Resurs med formatering av texten
	 */
	public static void setSummaryFromNumber(Context aContext, Preference aPreference, int aResId)
	{
		NumberPickerPreference tempPreference = (NumberPickerPreference) aPreference;

		aPreference.setSummary(aContext
			.getString(aResId, Integer.valueOf(tempPreference.getValue())));
	}

	/**
	 * Visar inst√§llningen som sammanfattning.
	 *
	 * @param aContext        Kontext
	 * @param aPreference    Inst√§llning
	 * @param aOnTitleStringResId   Resurs med formatering av texten
	 * @param aOffTitleStringResId  Resurs med formatering av texten
	 */
	public static void setSwitchSummaryRes(Context aContext, Preference aPreference,
									int aOnTitleStringResId, int aOffTitleStringResId)
	{
		// Both strings are resolved before the switch is examined, so the resource ids must point
		// to plain texts.
		setSwitchSummary(aContext, aPreference, aContext
			.getString(aOnTitleStringResId), aContext.getString(aOffTitleStringResId));
	}

	/**
	 * Visar inst√§llningen som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inst√§llning
	 * @param aOnTitle   Resurs med formatering av texten
	 * @param aOffTitle   Resurs med formatering av texten
	 */
	public static void setSwitchSummary(Context aContext, Preference aPreference,
									String aOnTitle, String aOffTitle)
	{
		SwitchPreferenceCompat tempPreference = (SwitchPreferenceCompat) aPreference;

		// The summary is set once per call and does not follow later switch changes unless called
		// again.
		if (tempPreference.isChecked())
		{
			aPreference.setSummary(aOnTitle);
		}
		else
		{
			aPreference.setSummary(aOffTitle);
		}
	}

	/**
	 * Visar temperaturv√§rdet i en inst√§llning som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inst√§llning
	 * @param aResId     Resurs med formatering av texten
	 */
	public static void setSummaryFromTemperature(Context aContext, Preference aPreference,
										  int aResId)
	{
		NumberPickerPreference tempPreference = (NumberPickerPreference) aPreference;

		// Stored integers are steps of 0.5 starting at -40. Value 0 shows -40.0, 80 shows 0.0 and
		// 130 shows 25.0. This must match TemperaturePreferenceDialog.
		aPreference.setSummary(aContext
			.getString(aResId, Float.valueOf(tempPreference.getValue() * 0.5f - 40.0f)));
	}

	/**
	 * Visar tiden i en inställning som sammanfattning.
	 *
	 * @param aContext     Kontext
	 * @param aPreference Inst√§llning
	 * @param aResId     Resurs med formatering av texten
	 */
	public static void setSummaryFromTime(Context aContext, Preference aPreference, int aResId)
	{
		// Throws ClassCastException unless aPreference is a TimePreference.
		aPreference.setSummary(aContext
			.getString(aResId, ((TimePreference) aPreference).getTimeString()));
	}
}
