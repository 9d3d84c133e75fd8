/*
 * Holds a time of day as hours and minutes, stored as an "HH:MM" string. Static helpers convert
 * between that string, separate fields and a total minute count, returning 0 for any part they
 * cannot parse. Of the instance setters, only setTimeString persists; the initial-value path and
 * setTotalMinutes change only the fields.
 */
package de.meltetor.bblib.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class TimePreference extends DialogPreference
{
	private int hours;
	private int minutes;

	{
		hours = 0;
		minutes = 0;
	}

	public TimePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public static int parseHours(String time)
	{
		int hours = 0;

		try
		{
			String[] values = time.split(":");
			// Example: "7:30" gives 7; null or "abc" throw inside the try and give 0.
			hours = Integer.parseInt(values[0]);
		}
		catch (Exception e)
		{
			return 0;
		}

		return hours;
	}

	public static int parseMinutes(String time)
	{
		int minutes = 0;

		try
		{
			String[] values = time.split(":");
			// "12" has no second element, so the index error is caught and 0 is returned.
			minutes = Integer.parseInt(values[1]);
		}
		catch (Exception e)
		{
			return 0;
		}

		return minutes;
	}

	public static int parseTotalMinutes(String time)
	{
		int hours = 0;
		int minutes = 0;

		try
		{
			String[] values = time.split(":");
			hours = Integer.parseInt(values[0]);
			minutes = Integer.parseInt(values[1]);
		}
		catch (Exception e)
		{
			return 0;
		}

		// Example: "07:30" gives 7 * 60 + 30 = 450; if either part fails to parse, the whole
		// result is 0.
		return hours * 60 + minutes;
	}

	public static String formatTotalMinutes(int totalMinutes)
	{
		// Example: 125 gives formatTime(2, 5), which is "02:05".
		return formatTime(totalMinutes / 60, totalMinutes % 60);
	}

	public static String formatTime(int hours, int minutes)
	{
		// %02d pads to two digits but does not cap, so formatTime(125, 0) gives "125:00".
		return String.format("%02d:%02d", hours, minutes);
	}

	public int getHours()
	{
		return hours;
	}

	public int getMinutes()
	{
		return minutes;
	}

	public String getTimeString()
	{
		return formatTime(hours, minutes);
	}

	public int getTotalMinutes()
	{
		return hours * 60 + minutes;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getString(index);
	}

	public void setTotalMinutes(int totalMinutes)
	{
		// Only the fields change; unlike setTimeString, nothing is passed to persistString.
		hours = totalMinutes / 60;
		minutes = totalMinutes % 60;
	}

	public void setTimeString(String time)
	{
		try
		{
			String[] values = time.split(":");
			hours = Integer.parseInt(values[0]);
			minutes = Integer.parseInt(values[1]);
			// Reached only after both parts parsed; any exception is swallowed and persistString
			// is skipped.
			persistString(time);
		}
		catch (Exception e)
		{
		}

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// Get the current preference value.
		String time;
		if (restoreValue)
		{
			// A null default is replaced by "00:00" before calling getPersistedString.
			if (defaultValue == null)
			{
				time = getPersistedString("00:00");
			}
			else
			{
				time = getPersistedString(defaultValue.toString());
			}
		}
		else
		{
			// Set the state to the passed default value.
			time = defaultValue.toString();
		}
		// The tolerant parsers turn a malformed stored string into 0 for that part; nothing is
		// persisted here.
		hours = parseHours(time);
		minutes = parseMinutes(time);
	}

}
