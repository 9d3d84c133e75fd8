package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import de.meltetor.bblib.settings.NumberPickerPreference;

/**
 * This class is a simple implementation of a dialog which enables the user to pick a number with a NumberPicker widget.
 */
public class TemperaturePreferenceDialog extends NumberPickerPreferenceDialog
{
	/**
	 *
	 * Instansierar en dialog.
	 * 
	 * @param aKey Referens till inst√§llning
	 * @return dialog
	 */
	public static TemperaturePreferenceDialog newTemperatureInstance(String aKey)
	{
		final TemperaturePreferenceDialog fragment = new TemperaturePreferenceDialog();
		final Bundle b = new Bundle(1);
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
		super.onBindDialogView(aView);

		NumberPickerPreference lPreference = (NumberPickerPreference) getPreference();
		int lMinValue = lPreference.getMinValue();
		int lMaxValue = lPreference.getMaxValue();
		picker = (NumberPicker) aView.findViewWithTag("picker");
		picker.setMinValue(lMinValue);
		picker.setMaxValue(lMaxValue);
		// There is one label per step, using the same 0.5 step and -40 offset as PreferenceHelper.
		// Example: min 0, max 130 gives 131 labels from -40.0 to 25.0. NumberPicker rejects an
		// array shorter than the range.
		String[] values = new String[lMaxValue - lMinValue + 1];
		for (int x = 0; x < values.length; x++)
			values[x] = String.format("%4.1f", Float.valueOf((x + lMinValue) * 0.5f - 40.0f)); 
		picker.setDisplayedValues(values);
		picker.setWrapSelectorWheel(lPreference.isShowSign());
		picker.setValue(lPreference.getValue());
	}
}
