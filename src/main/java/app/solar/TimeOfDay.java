/*
 * Holds a seconds-since-local-midnight value, taken either from the device clock or decoded from
 * received bytes. toBytes always encodes the current clock, not the stored value.
 */
package app.solar;

import android.annotation.SuppressLint;

import app.logging.FileLogger;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Sync seconds since midnight: <br>
 * Byte 0-3: (uint32) <aTimeOfDaySeconds><br>
 */
public class TimeOfDay implements Serializable
{
	private static String TAG = "Time";

	/** Seconds since midnight sync time */
	private Integer timeOfDaySecond;

	/** Return current device seconds since midnight */
	public TimeOfDay()
	{
		this.timeOfDaySecond = currentSecondOfDay();
	}

	/**
	 * Compute seconds since midnight
	 * 
	 * @return Seconds since midnight
	 */
	public static int currentSecondOfDay()
	{
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Whole seconds from today's local midnight, truncated, e.g. 13:05:30.7 gives 47130. On a
		// day with a daylight-saving change this is elapsed time, so it differs from the
		// wall-clock reading by the shift.
		Long sec = (Calendar.getInstance().getTimeInMillis() - midnight.getTimeInMillis()) / 1000;
		FileLogger.debugFormat(TAG, String.format("getActualSeconds=%d", sec));
		return sec.intValue();
	}

	/** Construct sync time parameter packet. */
	public byte[] toBytes()
	{
		// Reads the clock afresh, so an instance built from received bytes still sends the
		// device's current time.
		return ByteReader.toBigEndianBytes(currentSecondOfDay());
	}

	/** Seconds since midnight */
	public Integer getTimeOfDaySecond()
	{
		return this.timeOfDaySecond;
	}

	/** Seconds since midnight */
	@Override
	@SuppressLint("DefaultLocale")
	public String toString()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// A lenient Calendar carries the overflowing milliseconds into hours and minutes, e.g.
		// 3661 seconds shows as 01:01:01. A null value shows midnight.
		cal.set(Calendar.MILLISECOND, this.timeOfDaySecond == null ? 0 : this.timeOfDaySecond * 1000);
		return String.format("Time [aTimeOfDaySecond=%s, %tT]", this.timeOfDaySecond, cal);
	}

	public TimeOfDay(byte[] bytes)
	{
		try {
			if (FileLogger.isVerboseEnabled()) {
				SolarLog.logBytes(TAG, bytes);
			}
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			// Null or too-short input throws, and the exception is caught and logged, so the field
			// stays null.
			this.timeOfDaySecond = ByteReader.readUint32Integer(buf);
			if (FileLogger.isVerboseEnabled()) {
				SolarLog.logText(TAG, this.toString());
			}
		} catch (Exception e) {
			SolarLog.logError(TAG, e);
		}
	}

}
