package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import de.meltetor.bblib.settings.NumberPickerPreference;

/**
 * This class is a simple implementation of a dialog which enables the user to pick a number with a NumberPicker widget.
 */
public class NumberPickerPreferenceDialog extends PreferenceDialogFragmentCompat
{
	/**
	 *
	 * Number Picker.
	 * 
	 */
	protected NumberPicker picker;

	/**
	 *
	 * Instansierar en dialog.
	 * 
	 * @param key Referens till inställning
	 * @return dialog
	 */
	public static NumberPickerPreferenceDialog newInstance(String key)
	{
		final NumberPickerPreferenceDialog fragment = new NumberPickerPreferenceDialog();
		final Bundle b = new Bundle(1);
		// Stored under "key", the argument name PreferenceDialogFragmentCompat uses for the
		// preference key.
		b.putString(ARG_KEY, key);
		fragment.setArguments(b);

		return fragment;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		NumberPickerPreference lPreference = (NumberPickerPreference) getPreference();
		// The tag must equal the one set in onCreateDialogView.
		picker = (NumberPicker) view.findViewWithTag("picker");
		picker.setMinValue(lPreference.getMinValue());
		picker.setMaxValue(lPreference.getMaxValue());
		picker.setWrapSelectorWheel(lPreference.isShowSign());
		// Range is set before the value, because NumberPicker forces a value into the range that
		// is current at that moment.
		picker.setValue(lPreference.getValue());
	}

	@Override
	protected View onCreateDialogView(Context context)
	{
		/**
		 * The layout parameters for the picker widget
		 */
		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The picker is centred in a FrameLayout so the dialog keeps it at its natural size.
		lParams.gravity = Gravity.CENTER;

		/**
		 * The picker for the widget
		 */
		NumberPicker lPicker = new NumberPicker(context);
		lPicker.setLayoutParams(lParams);

		/**
		 * Set a tag we can identify the picker by
		 */
		lPicker.setTag("picker");

		/**
		 * The layout for the whole widget
		 */
		FrameLayout lDialogView = new FrameLayout(context);
		lDialogView.addView(lPicker);

		return lDialogView;
	}

	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// On cancel nothing is stored. A value that fails the check in this block is dropped
		// without notice.
		if (positiveResult)
		{
			/**
			 * Ensure that the picker has saved its current value
			 */
			picker.clearFocus();
			/**
			 * Get the current value from the picker
			 */
			int lNewValue = picker.getValue();
			/**
			 * The preference that is being edited
			 */
			NumberPickerPreference lPreference = (NumberPickerPreference) getPreference();
			/**
			 * Verify that the selected value was in range
			 */
			if (lPreference.callChangeListener(lNewValue))
			{
				/**
				 * Update the value in the preference store
				 */
				lPreference.setValue(lNewValue);
			}
		}
	}
}
