/*
 * Represents one intra-day log record decoded from a 13-byte payload, or a longer one that adds
 * booster readings. The constructor reads the fields in order from a big-endian buffer and stores
 * a wall time in two-second units. It also sets an initial timestamp on today's date. The
 * timestamp can later be reassigned from the current clock or from a reference date plus the
 * device's time of day. A decode error is logged and leaves the fields not yet read null.
 */
package app.solar;

import static app.solar.ByteReader.*;

import app.logging.FileLogger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DayEntry extends Entry {

	private static String tag = "DayEntry";
	private Float solarAvgCurrent;
	private Float batteryAvgVoltage;
	private Float batteryAvgCurrent;
	private Float batteryChargeAh;
	private Integer chargerStatus;
	/**
	 * Raw time count in two-second units, taken modulo 86400; every method that builds a date
	 * doubles it to get seconds.
	 */
	private int wallTimeSeconds;
	private Float boosterAvgVoltage;
	private Float boosterAvgCurrent;
	private Date time;
	private Integer dayCounter;

	/**
	 * Locale-default date and time style, used only by toString.
	 */
	private static final DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

	public DayEntry(byte[] bytes) {
		try {
			if( FileLogger.isVerboseEnabled())
				SolarLog.logBytes(tag, bytes);
			
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Layout: day counter at bytes 0–1, time 2–3, battery voltage 4–5, solar current 6–7,
			// charger status 8, battery current 9–10 and battery charge 11–12. Booster voltage at
			// 13–14 and booster current at 15–16 follow when present.
			setDayCounter(readUint16Integer(buffer));
			setWallTimeSeconds(readUint16(buffer) % 86400);
			setTime(ByteReader.dateFromSeconds(wallTimeSeconds));
			setBatteryAvgVoltage(readUint16DivFloat(buffer, 1000));
			setSolarAvgCurrent(readUint16DivFloat(buffer, 1000));
			setChargerStatus(readUint8Integer(buffer));
			// Signed and in tenths, so raw -35 gives -3.5.
			setBatteryAvgCurrent(readInt16DivFloat(buffer, 10));
			setBatteryChargeAh(readUint16DivFloat(buffer, 10));

			if (bytes.length > 13 ) { // Booster exists
				setBoosterAvgVoltage(readInt16DivFloat(buffer, 100 ));
				// values above 50 are scaled down by 10
				if( boosterAvgVoltage > 50 )
					boosterAvgVoltage = boosterAvgVoltage / 10f;
				setBoosterAvgCurrent(readInt16DivFloat(buffer, 10));
			}
			
			if( FileLogger.isVerboseEnabled())
				SolarLog.logText(tag, toString());
		} catch (Exception e) {
			SolarLog.logError(tag, e);
		}
	}

	// Update the time field based on the wallTime and the current date
	public void updateTimeFromWallTime() {
		// Builds today's midnight plus the wall time and moves back a day if that lies in the
		// future. A count of 21600 (12:00) read at 09:00 gives yesterday noon.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		// Setting milliseconds beyond their range relies on the calendar's default lenient mode to
		// carry the excess into hours and minutes.
		c.set(Calendar.MILLISECOND, wallTimeSeconds * 2 * 1000);
		if( c.getTimeInMillis() > Calendar.getInstance().getTimeInMillis() ) {
			c.add(Calendar.DATE, -1 );
		}
		setTime(c.getTime());
	}
	
	public void setTimeFromReference(Date refDate,TimeOfDay todItem) {
		// Subtracts the device time of day from the reference to reach the device's midnight,
		// drops its seconds, then adds the wall time. Entries later in the day than the time of
		// day go to the previous day: time of day 36000 with count 20000 (40000 s) gives yesterday
		// at about 11:06:40.
		Calendar cal = Calendar.getInstance();
		cal.setTime(refDate);
		// Move the reference date back by the device's time of day
		cal.add(Calendar.SECOND, -(todItem.getTimeOfDaySecond()));
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
		
		cal.add(Calendar.MILLISECOND, wallTimeSeconds * 2 * 1000);
		if( wallTimeSeconds*2 > todItem.getTimeOfDaySecond())
			cal.add(Calendar.DATE,-1); 
		setTime(cal.getTime());
	}

	/**
	 * Creates an entry that has only a timestamp; every reading stays null.
	 */
	public DayEntry(Date aTime) {
		time = aTime;
	}

	public Float getBatteryAvgCurrent() {
		return batteryAvgCurrent;
	}

	public void setBatteryAvgCurrent(Float batteryAvgCurrent) {
		this.batteryAvgCurrent = batteryAvgCurrent;
	}

	public Float getBatteryAvgVoltage() {
		return batteryAvgVoltage;
	}

	public void setBatteryAvgVoltage(Float batteryAvgVoltage) {
		this.batteryAvgVoltage = batteryAvgVoltage;
	}

	public Float getBatteryChargeAh() {
		return batteryChargeAh;
	}

	public Float getBoosterAvgCurrent() {
		return boosterAvgCurrent;
	}

	public Float getBoosterAvgVoltage() {
		// Stored values above 50 are returned divided by 10: 124.0 gives 12.4.
		if( boosterAvgVoltage != null && boosterAvgVoltage > 50 ) {
			return boosterAvgVoltage / 10f;
		} else {
		return boosterAvgVoltage;
		}
	}

	public void setBatteryChargeAh(Float batteryChargeAh) {
		this.batteryChargeAh = batteryChargeAh;
	}

	public void setBoosterAvgCurrent(Float boosterAvgCurrent) {
		this.boosterAvgCurrent = boosterAvgCurrent;
	}

	public void setBoosterAvgVoltage(Float boosterAvgVoltage) {
		this.boosterAvgVoltage = boosterAvgVoltage;
	}

	public Float getSolarAvgCurrent() {
		return solarAvgCurrent;
	}

	public void setSolarAvgCurrent(Float solarAvgCurrent) {
		this.solarAvgCurrent = solarAvgCurrent;
	}

	public Integer getChargerStatus() {
		return chargerStatus;
	}

	public void setChargerStatus(Integer chargerStatus) {
		this.chargerStatus = chargerStatus;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date date) {
		this.time = date;
	}

	private void setWallTimeSeconds(int wallTimeSeconds) {
		this.wallTimeSeconds = wallTimeSeconds;
	}

	private void setDayCounter(Integer dayCounter) {
		this.dayCounter = dayCounter;
	}

	@Override
	public String toString() {
		return String
				.format("DayEntry [aDayCounter=%s, aWallTime=%s, aTime=%s, aBatteryAvgVoltageV=%s, aSolarAvgCurrentA=%s, aSolarChargerStatus=%s, aBatteryAvgCurrentA=%s, aBatteryChargeAh=%s, aBoosterAvgVoltageV=%s, aBoosterAvgCurrentA=%s]",
						dayCounter, wallTimeSeconds, dateFormat.format(time), batteryAvgVoltage,
						solarAvgCurrent, chargerStatus, batteryAvgCurrent, batteryChargeAh,
						boosterAvgVoltage, boosterAvgCurrent);
	}
}
