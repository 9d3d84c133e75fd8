package app.settings;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.base.StringRes;
import app.logging.FileLogger;

/**
 * Kontrollerar differensen mellan två inställningar.
 */
public class DecimalPreferenceChecker implements Preference.OnPreferenceChangeListener
{
	/** Kontext. */
	private final Context context;

	/** Svepnivå vid kontroll. */
	private float distance;

	/** Maximalt värdet. */
	private float maxValue;

	/** Minsta värdet. */
	private float minValue;

	/*******************************************************************************************************************
	 * Instansvariabler.
	 ******************************************************************************************************************/

	/** Inställningen med det lägre värden. */
	private EditTextPreference lowerPreference;

	/** Inställningen med det högre värden. */
	private EditTextPreference upperPreference;

	/**
	 * Konstruktor.
	 *
	 * @param aMinValue      Minsta tillåtna värdet
	 * @param aMaxValue      Största tillåtna värdet
	 * @param aLowerPreference Inställdning med ett lägre värde
	 * @param aUpperPreference Inställdning med ett högre värde
	 * @param aContext         Context
	 * @param aDistance        Avstånd mellan inställningarna
	 */
	public DecimalPreferenceChecker(Context aContext, float aMinValue, float aMaxValue, EditTextPreference aLowerPreference, EditTextPreference aUpperPreference,
									 float aDistance)
	{
		this.context = aContext;
		this.minValue = aMinValue;
		this.maxValue = aMaxValue;
		this.lowerPreference = aLowerPreference;
		this.upperPreference = aUpperPreference;
		this.distance = aDistance;
		if (this.upperPreference != null)
		{
			// With an upper partner, the maximum drops to the partner's value minus distance when
			// that is lower. Example: aMaxValue 30, upper at 25, distance 2 gives a maximum of 23.
			this.maxValue = Math.min(aMaxValue, this.parseFloat(this.upperPreference.getText()) - this.distance);
		}
		if (this.lowerPreference != null)
		{
			// This is the mirror case for the minimum. Example: aMinValue 0, lower at 10, distance
			// 2 gives a minimum of 12.
			this.minValue = Math.max(this.minValue, this.parseFloat(this.lowerPreference.getText()) + this.distance);
		}
		FileLogger.debugFormat("DecimalPreferenceChecker", String
			.format("DecimalPreferenceChecker() - aMinValue=%3.1f, aMaxValue=%3.1f, aLowerPreference=%s, aUpperPreference=%s, aDistance=%3.1f", this.minValue, this.maxValue,
				this.lowerPreference, this.upperPreference, this.distance));
	}

	@Override
	public boolean onPreferenceChange(Preference aPreference, Object newValue)
	{
		try
		{
			FileLogger.debugFormat("DecimalPreferenceChecker", String.format("onPreferenceChange() - checking preference %s%nnewValue=%s, min=%3.1f, max=%3.1f", aPreference.getTitle(), newValue, this.minValue, this.maxValue));
			float tempNewValue = this.parseFloat((String) newValue);
			// Both bounds are inclusive.
			if (tempNewValue >= this.minValue && tempNewValue <= this.maxValue)
			{
				// After accepting a value, the partners' bounds are tightened so the gap of
				// distance remains. Each partner must carry a DecimalPreferenceChecker, or the
				// cast throws and the change is rejected below.
				if (this.upperPreference != null)
				{
					((DecimalPreferenceChecker) this.upperPreference.getOnPreferenceChangeListener()).setMinValue(tempNewValue + this.distance);
				}
				if (this.lowerPreference != null)
				{
					((DecimalPreferenceChecker) this.lowerPreference.getOnPreferenceChangeListener()).setMaxValue(tempNewValue - this.distance);
				}
				return true;
			}
		}
		catch (Exception tempException)
		{
			// Any exception, such as unparsable text, a null value or a failed cast, ends at the
			// toast and rejects the change.
			FileLogger.error("DecimalPreferenceChecker", "onPreferenceChange() - ", tempException);
		}
		Toast.makeText(this.context, this.context.getString(StringRes.rangeError, this.minValue, this.maxValue), Toast.LENGTH_LONG).show();
		return false;
	}

	protected Float parseFloat(String inpText)
	{
		// A comma is read as the decimal point and everything except digits and dots is removed,
		// so the result is never negative. Text left empty or holding several dots throws
		// NumberFormatException.
		return Float.valueOf(inpText.replace(',', '.').replaceAll("[^\\d.]", ""));
	}

	/**
	 * Sätter maximalt värde.
	 *
	 * @param aValue Nytt värde
	 */
	public void setMaxValue(float aValue)
	{
		// This is called from the partner's checker once it accepts a new value.
		this.maxValue = aValue;
	}

	/**
	 * Sätter minsta värdet.
	 *
	 * @param aValue Nytt minsta värde
	 */
	public void setMinValue(float aValue)
	{
		this.minValue = aValue;
	}
}
