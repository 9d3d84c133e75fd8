/*
 * Stores an integer preference inside limits read from XML attributes, which default to 0 and 100,
 * together with a show-sign flag that defaults to true. setValue is the only path that writes the
 * value: it ignores out-of-range input and persists accepted values. Both initial-value paths go
 * through setValue, and the limit setters refuse any new limit that would exclude the current
 * value.
 */
package de.meltetor.bblib.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.base.StyleableIds;
import app.logging.FileLogger;

public class NumberPickerPreference extends DialogPreference
{
	private boolean showSign;
	/**
	 * value starts at 0 and changes only through setValue, which keeps it between minValue and
	 * maxValue.
	 */
	private int minValue, maxValue, value;

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// An XML default that is absent gives the current minValue.
		return ta.getInt(index, minValue);
	}

	public int getValue()
	{
		return value;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			// When nothing is stored yet, the persisted fallback is minValue, which then passes
			// the range check in setValue.
			setValue(this.getPersistedInt(minValue));
		}
		else
		{
			setValue((Integer) defaultValue);
		}
	}

	public NumberPickerPreference(Context context)
	{
		this(context, null);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public int getMinValue()
	{
		return minValue;
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public boolean isShowSign()
	{
		return showSign;
	}

	public void setMinValue(int minValue)
	{
		// Example: with a current value of 5, setMinValue(10) throws and the old minimum stays.
		if (minValue > this.value)
		{
			throw new IllegalArgumentException(String.format("new min value %d higher than actual value %d", minValue, this.value));
		}

		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue)
	{
		if (maxValue < this.value)
		{
			throw new IllegalArgumentException(String.format("new max value %d lower than actual value %d", maxValue, this.value));
		}

		this.maxValue = maxValue;
	}

	public void setValue(int value)
	{
		// Out-of-range values are logged and ignored, and persistInt is not called. E.g. 150 with max 100
		// keeps the old value.
		if (value < minValue)
		{
			FileLogger.debugFormat("NumberPickerPreference", "setValue() - new value %d lower than min value %d", value, minValue);
			return;
		}

		if (value > maxValue)
		{
			FileLogger.debugFormat("NumberPickerPreference", "setValue() - new value %d higher than max value %d", value, maxValue);
			return;
		}

		this.value = value;
		persistInt(value);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs, int styleAttr)
	{
		this(context, attrs, styleAttr, styleAttr);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		// The limits and the flag are read after the super constructor returns.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableIds.rangePreference);

		minValue = styledAttributes.getInteger(StyleableIds.minValue, 0);
		maxValue = styledAttributes.getInteger(StyleableIds.maxValue, 100);
		showSign = styledAttributes.getBoolean(StyleableIds.showSign, true);
		styledAttributes.recycle();
	}
}
