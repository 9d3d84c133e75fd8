package app.settings;

import android.content.Context;
import android.widget.Toast;

import androidx.preference.Preference;

import de.meltetor.bblib.settings.TimePreference;

import app.base.StringRes;
import app.logging.FileLogger;

/**
 * Kontrollerar differensen mellan två inställningar.
 */
public class TimePreferenceChecker implements Preference.OnPreferenceChangeListener
{
	/** Tid med klockslag efter detta som tidigast. */
	private String minTime;
	/** Tid med klockslag före detta som senast. */
	private String maxTime;

	/** The earliest and latest times given, in total minutes, which a partner's move never passes. */
	private final int configuredMinTime, configuredMaxTime;

	/** Kontext. */
	private final Context context;

	/** Svepnivå vid kontroll av tider i min. */
	private int distance;
	
	/*******************************************************************************************************************
	 * Instansvariabler.
	 ******************************************************************************************************************/

	/** Inställningen med det lägre värden. */
	private TimePreference lowerPreference;

	/** Inställningen med det högre värden. */
	private TimePreference upperPreference;

	/**
	 * Konstruktor.
	 *
	 * @param aMinTime         Tid med klockslag efter detta som tidigast
	 * @param aMaxTime         Tid med klockslag före detta som senast
	 * @param aLowerPreference Inställdning med en tidigare tid
	 * @param aUpperPreference Inställdning med en senare tid
	 * @param aContext         Context
	 * @param aDistance        Tidsavstånd mellan inställningarna
	 */
	public TimePreferenceChecker(Context aContext, String aMinTime, String aMaxTime, TimePreference aLowerPreference, TimePreference aUpperPreference,
									 int aDistance)
	{
		this.context = aContext;
		this.minTime = aMinTime;
		this.maxTime = aMaxTime;
		this.lowerPreference = aLowerPreference;
		this.upperPreference = aUpperPreference;
		this.distance = aDistance;
		this.configuredMinTime = TimePreference.parseTotalMinutes(aMinTime);
		this.configuredMaxTime = TimePreference.parseTotalMinutes(aMaxTime);
		if (this.upperPreference != null)
		{
			int tempMaxTime = TimePreference.parseTotalMinutes(aMaxTime);
			int tempTime = this.upperPreference.getTotalMinutes();
			// Example: an upper partner at 1080 total minutes with distance 30 caps the maximum at
			// 1050 when that is earlier than aMaxTime.
			if (tempTime - aDistance < tempMaxTime)
			{
				this.maxTime = TimePreference.formatTotalMinutes(tempTime - aDistance);
			}
		}
		if (this.lowerPreference != null)
		{
			int tempMinTime = TimePreference.parseTotalMinutes(this.minTime);
			int tempTime = this.lowerPreference.getTotalMinutes();
			// Example: a lower partner at 480 total minutes with distance 30 raises the minimum to
			// 510 when that is later than minTime.
			if (tempTime + aDistance > tempMinTime)
			{
				this.minTime = TimePreference.formatTotalMinutes(tempTime + aDistance);
			}
		}
		FileLogger.debugFormat("TimePreferenceChecker", String.
			format("TimePreferenceChecker() - aMinValue=%s, aMaxValue=%s, aLowerPreference=%s, aUpperPreference=%s, aDistance=%d", this.minTime,
				this.maxTime, this.lowerPreference, this.upperPreference, this.distance));
	}

	/**
	 * Sätter den senaste tiden.
	 *
	 * @param aMaxTime Senaste tiden
	 */
	private void setMaxTime(int aMaxTime)
	{
		// Takes total minutes and stores the formatted string, since bounds are compared as
		// strings. The latest time given to the constructor stays the limit.
		this.maxTime = TimePreference.formatTotalMinutes(Math.min(aMaxTime, this.configuredMaxTime));
	}

	/**
	 * Sätter den tidigaste tiden.
	 *
	 * @param aMinTime Tidigaste tiden
	 */
	private void setMinTime(int aMinTime)
	{
		this.minTime = TimePreference.formatTotalMinutes(Math.max(aMinTime, this.configuredMinTime));
	}

	@Override
	public boolean onPreferenceChange(Preference aPreference, Object aNewValue)
	{
		String tempNewValue = (String) aNewValue;
		FileLogger.debugFormat("TimePreferenceChecker", String.format("onPreferenceChange() - inpNewValue=%s aMinValue=%s, aMaxValue=%s, aDistance=%d", tempNewValue, this.minTime, this.maxTime, distance));
		// Plain string comparison orders times correctly only when the new value and both bounds
		// use one fixed-width format. Both bounds are inclusive.
		if (tempNewValue.compareTo((this.minTime)) >= 0 && tempNewValue.compareTo((this.maxTime)) <= 0)
		{
			// Partners' bounds are moved so the gap of distance minutes holds. Each partner must
			// carry a TimePreferenceChecker, or the cast throws. The private setters are reachable
			// because it is the same class.
			if (this.upperPreference != null)
			{
				((TimePreferenceChecker) this.upperPreference.getOnPreferenceChangeListener()).setMinTime(TimePreference.parseTotalMinutes(tempNewValue) + this.distance);
			}
			if (this.lowerPreference != null)
			{
				((TimePreferenceChecker) this.lowerPreference.getOnPreferenceChangeListener()).setMaxTime(TimePreference.parseTotalMinutes(tempNewValue) - this.distance);
			}
			return true;
		}
		// Shows the bounds in force at the time of rejection.
		Toast.makeText(this.context, this.context.getString(StringRes.timeRangeError, minTime, maxTime), Toast.LENGTH_LONG).show();
		return false;
	}
}
