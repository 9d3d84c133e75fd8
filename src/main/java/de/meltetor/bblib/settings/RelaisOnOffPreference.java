package de.meltetor.bblib.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.Locale;

import app.base.StyleableIds;

public class RelaisOnOffPreference extends DialogPreference
{
	/**
	 * The defaults 30 and 80 apply until a range string is parsed.
	 */
	private float lowerLimit, upperLimit;

	{
		lowerLimit = 30.f;
		upperLimit = 80.f;
	}

	public String getRangeString()
	{
		// fixed locale so the decimal separator never clashes with the "," delimiter
		String rangeString = String.format(Locale.ROOT, "%f,%f", lowerLimit, upperLimit);
		// E.g. the defaults give "30.000000,80.000000".
		return rangeString;
	}

	public void setRangeString(String rangeString)
	{
		// Null is ignored and nothing is passed to persistString. A string without a comma updates only
		// lowerLimit, e.g. "40" gives 40 with the old upper limit.
		if (rangeString != null)
		{
			persistString(rangeString);
			String[] values = rangeString.split(",");
			lowerLimit = Float.valueOf(values[0]);
			if (values.length > 1)
			{
				upperLimit = Float.valueOf(values[1]);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// Called from the super constructor, before the limits are set, so the attribute is read.
		return ta.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			setRangeString(this.getPersistedString(getRangeString()));
		}
		else
		{
			setRangeString((String) defaultValue);
		}
	}

	public RelaisOnOffPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public RelaisOnOffPreference(Context context, AttributeSet attrs, int styleAttr)
	{
		this(context, attrs, styleAttr, styleAttr);
	}

	public RelaisOnOffPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StyleableIds.rangePreference);
		// A missing defaultRange attribute keeps 30 and 80.
		setRangeString(styledAttributes.getString(StyleableIds.defaultRange));
		styledAttributes.recycle();
	}

}
