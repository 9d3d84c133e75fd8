/*
 * Adds a NumberPickerPreference subtype whose four constructors pass their arguments straight to
 * the parent, so range checks, defaults and persistence behave exactly as in
 * NumberPickerPreference.
 */
package de.meltetor.bblib.settings;

import android.content.Context;
import android.util.AttributeSet;

public class TemperaturePreference extends NumberPickerPreference
{
	public TemperaturePreference(Context context)
	{
		super(context);
	}

	public TemperaturePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TemperaturePreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public TemperaturePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
