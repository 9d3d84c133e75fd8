/*
 * Edits a TimePreference in a dialog with a TimePicker. onCreateDialogView creates the picker and
 * keeps it in the field. onBindDialogView then switches it to 24-hour mode and loads the stored
 * hours and minutes. On a positive close, onDialogClosed formats the picked time as a string and
 * stores it only if the preference's change listener accepts it. The picker field is set only in
 * onCreateDialogView, so binding and closing rely on that method having run first.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.meltetor.bblib.settings.TimePreference;

import app.logging.FileLogger;

/**
 * Dialog för en tidsinställning.
 */
public class TimePreferenceDialog extends PreferenceDialogFragmentCompat
{
	/*******************************************************************************************************************
	 * Instansvariabler.
	 ******************************************************************************************************************/

	/** Timpicker. */
	TimePicker picker = null;

	/**
	 *
	 * Instansierar en dialog.
	 * 
	 * @param aKey Referens till inställning
	 * @return dialog
	 */
	public static TimePreferenceDialog newInstance(String aKey)
	{
		FileLogger.debugFormat("TimePreferenceDialog","newInstance() - ");
		final TimePreferenceDialog fragment = new TimePreferenceDialog();
		final Bundle b = new Bundle(1);
		// The base dialog looks up the preference it edits by the key stored under ARG_KEY.
		b.putString(ARG_KEY, aKey);
		fragment.setArguments(b);

		return fragment;
	}

	/* (non-Javadoc)
	 * @see androidx.preference.PreferenceDialogFragmentCompat#onBindDialogView
	 */
	@Override
	protected void onBindDialogView(View aView)
	{
		FileLogger.debugFormat("TimePreferenceDialog","onBindDialogView() - ");
		super.onBindDialogView(aView);

		picker.setIs24HourView(true);
		TimePreference lPreference = (TimePreference) getPreference();
		picker.setCurrentHour(lPreference.getHours());
		picker.setCurrentMinute(lPreference.getMinutes());
	}

	@Override
	protected View onCreateDialogView(Context aContext)
	{
		FileLogger.debugFormat("TimePreferenceDialog","onCreateDialogView() - ");
		picker = new TimePicker(aContext);
		return(picker);
	}

	@Override
	public void onDialogClosed(boolean inpPositiveResult)
	{
		FileLogger.debugFormat("TimePreferenceDialog","onDialogClosed() - ");
		if (inpPositiveResult)
		{
			TimePreference lPreference = (TimePreference) getPreference();
			// Listeners receive this string; TimePreferenceChecker, for example, compares it with
			// its bounds as a string.
			String tempNewValue = TimePreference.formatTime(picker.getCurrentHour(), picker.getCurrentMinute());
			// When the listener rejects the value, the stored time stays unchanged and the dialog
			// still closes.
			if (lPreference.callChangeListener(tempNewValue))
			{
				lPreference.setTimeString(tempNewValue);
			}
		}
	}
}
