/*
 * Holds the relay switching configuration and converts it to and from a 37 byte device layout. The
 * ByteBuffer constructor reads the fields in one fixed order and toBytes writes them in that same
 * order: a flag byte, on-time and off-delay bytes, two 7-bit SOC bytes, eight 16-bit voltages,
 * four temperature bytes, two 16-bit solar currents and four 16-bit times. The no-argument
 * constructor leaves every boxed field null, so each boxed setter must be called before toBytes,
 * which unboxes all of them. Changing the order or width of a field in one method without the
 * other breaks the round trip.
 */
package app.solar;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class RelaySettings implements Serializable {
	/**
	 * Log tag for the constructor's text, byte and error output.
	 */
	private static String TAG = "RelaySettings";
	/**
	 * The eight booleans from invert to reserved occupy bits 0 to 7 of the first layout byte, in
	 * declaration order.
	 */
	private boolean invert;
	private boolean socBased;
	private boolean boardVoltage;
	private boolean starterVoltage;
	private boolean temperature;
	private boolean solarCurrent;
	private boolean time;
	private boolean reserved;
	/**
	 * Minutes in one unsigned byte each; toBytes keeps only the low 8 bits, so 300 is sent as 44.
	 */
	private Integer onTimeMinutes;
	private Integer offDelayMinutes;
	/**
	 * State-of-charge thresholds in percent, limited to 7 bits by the 0x7f mask on both write and
	 * read, so only 0 to 127 survive a round trip.
	 */
	private Integer socLowPercentOn;
	private Integer socLowPercentOff;
	/**
	 * The eight voltage thresholds are kept in volts and carried as thousandths in two bytes each.
	 */
	private Float boardVoltageLowOn;
	private Float boardVoltageLowOff;
	private Float boardVoltageHighOn;
	private Float boardVoltageHighOff;
	private Float startVoltageLowOn;
	private Float startVoltageLowOff;
	private Float startVoltageHighOn;
	private Float startVoltageHighOff;
	/**
	 * Temperature thresholds take one byte each and, unlike the SOC values, are not masked in this
	 * class.
	 */
	private Integer temperatureLowOn;
	private Integer temperatureLowOff;
	private Integer temperatureHighOn;
	private Integer temperatureHighOff;
	/**
	 * Amperes, carried in tenths, so any precision below 0.1 A is lost on write.
	 */
	private Float solarCurrentHighOn;
	private Float solarCurrentHighOff;
	/**
	 * Held in minutes here; toBytes multiplies by 30 and the reading constructor divides by 30.
	 */
	private Integer time1On;
	private Integer time1Off;
	private Integer time2On;
	private Integer time2Off;

	public RelaySettings() {}

	public boolean getSolarCurrent() {
		return solarCurrent;
	}

	public boolean getStarterVoltage() {
		return starterVoltage;
	}

	public boolean getTemperature() {
		return temperature;
	}

	public boolean getTime() {
		return time;
	}

	public void setBoardVoltage(boolean boardVoltage) {
		this.boardVoltage = boardVoltage;
	}

	public void setBoardVoltageHighOff(Float boardVoltageHighOff) {
		this.boardVoltageHighOff = boardVoltageHighOff;
	}

	public void setBoardVoltageHighOn(Float boardVoltageHighOn) {
		this.boardVoltageHighOn = boardVoltageHighOn;
	}

	public void setBoardVoltageLowOff(Float boardVoltageLowOff) {
		this.boardVoltageLowOff = boardVoltageLowOff;
	}

	public void setBoardVoltageLowOn(Float boardVoltageLowOn) {
		this.boardVoltageLowOn = boardVoltageLowOn;
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	public void setOffDelayMinutes(Integer offDelayMinutes) {
		this.offDelayMinutes = offDelayMinutes;
	}

	public void setOnTimeMinutes(Integer onTimeMinutes) {
		this.onTimeMinutes = onTimeMinutes;
	}

	public void setSocBased(boolean socBased) {
		this.socBased = socBased;
	}

	public void setSocLowPercentOff(Integer socLowPercentOff) {
		this.socLowPercentOff = socLowPercentOff;
	}

	public void setSocLowPercentOn(Integer socLowPercentOn) {
		this.socLowPercentOn = socLowPercentOn;
	}

	public void setSolarCurrent(boolean solarCurrent) {
		this.solarCurrent = solarCurrent;
	}

	public void setSolarCurrentHighOff(Float solarCurrentHighOff) {
		this.solarCurrentHighOff = solarCurrentHighOff;
	}

	public void setSolarCurrentHighOn(Float solarCurrentHighOn) {
		this.solarCurrentHighOn = solarCurrentHighOn;
	}

	public void setStarterVoltage(boolean starterVoltage) {
		this.starterVoltage = starterVoltage;
	}

	public void setStartVoltageHighOff(Float startVoltageHighOff) {
		this.startVoltageHighOff = startVoltageHighOff;
	}

	public void setStartVoltageHighOn(Float startVoltageHighOn) {
		this.startVoltageHighOn = startVoltageHighOn;
	}

	public void setStartVoltageLowOff(Float startVoltageLowOff) {
		this.startVoltageLowOff = startVoltageLowOff;
	}

	public void setStartVoltageLowOn(Float startVoltageLowOn) {
		this.startVoltageLowOn = startVoltageLowOn;
	}

	public void setTemperature(boolean temperature) {
		this.temperature = temperature;
	}

	public void setTemperatureHighOff(Integer temperatureHighOff) {
		this.temperatureHighOff = temperatureHighOff;
	}

	public void setTemperatureHighOn(Integer temperatureHighOn) {
		this.temperatureHighOn = temperatureHighOn;
	}

	public Float getBoardVoltageHighOff() {
		return boardVoltageHighOff;
	}

	public void setTemperatureLowOff(Integer temperatureLowOff) {
		this.temperatureLowOff = temperatureLowOff;
	}

	public Float getBoardVoltageHighOn() {
		return boardVoltageHighOn;
	}

	public void setTemperatureLowOn(Integer temperatureLowOn) {
		this.temperatureLowOn = temperatureLowOn;
	}

	public Float getBoardVoltageLowOff() {
		return boardVoltageLowOff;
	}

	public void setTime(boolean time) {
		this.time = time;
	}

	public Float getBoardVoltageLowOn() {
		return boardVoltageLowOn;
	}

	public void setTime1Off(Integer time1Off) {
		this.time1Off = time1Off;
	}

	/** Serializes the settings into the 37 byte layout sent to the device. */
	public byte[] toBytes() {
		// 1 flag byte + 4 single bytes + 16 voltage bytes + 4 temperature bytes + 4 current bytes
		// + 8 time bytes = 37, so an added field needs a larger allocation or a put overflows the
		// buffer.
		ByteBuffer buffer = ByteBuffer.allocate(37);
		// Each set flag adds its bit value; invert with temperature gives 1 + 16 = 17. With
		// reserved set the sum exceeds 127 and the byte cast makes it negative, but the bit
		// pattern is unchanged.
		buffer.put((byte) ((invert ? 1 : 0) + (socBased ? 2 : 0) + (boardVoltage ? 4 : 0) + (starterVoltage ? 8 : 0)
				+ (temperature ? 16 : 0) + (solarCurrent ? 32 : 0) + (time ? 64 : 0) + (reserved ? 128 : 0)));
		// Unboxing here is the first place an unset field shows up, as a NullPointerException.
		buffer.put((byte) onTimeMinutes.intValue());
		buffer.put((byte) offDelayMinutes.intValue());
		// The mask drops bit 7, so 150 is sent as 22; the constructor applies the same mask on
		// read.
		buffer.put((byte) (socLowPercentOn.intValue() & 0x7f));
		buffer.put((byte) (socLowPercentOff.intValue() & 0x7f));
		// toThousandths must stay the inverse of readUint16DivFloat with 1000 in the reading constructor.
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(boardVoltageLowOn));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(boardVoltageLowOff));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(boardVoltageHighOn));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(boardVoltageHighOff));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(startVoltageLowOn));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(startVoltageLowOff));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(startVoltageHighOn));
		ByteReader.writeUint16(buffer, ByteReader.toThousandths(startVoltageHighOff));
		// Written in the order LowOn, LowOff, HighOn, HighOff, the same order the constructor
		// reads them.
		ByteReader.writeUint8(buffer, temperatureLowOn);
		ByteReader.writeUint8(buffer, temperatureLowOff);
		ByteReader.writeUint8(buffer, temperatureHighOn);
		ByteReader.writeUint8(buffer, temperatureHighOff);
		// Tenths of an ampere, truncated: 12.35 becomes 123 and reads back through readUint16DivFloat with
		// 10.
		ByteReader.writeUint16(buffer, Float.valueOf(solarCurrentHighOn.floatValue() * 10.0F).intValue());
		// The Off threshold uses the same truncation, so On and Off values closer than 0.1 A, such
		// as 12.35 and 12.39, may be sent as the same 123.
		ByteReader.writeUint16(buffer, Float.valueOf(solarCurrentHighOff.floatValue() * 10.0F).intValue());
		// times are sent in units of two seconds
		ByteReader.writeUint16(buffer, time1On.intValue() * 60 / 2);
		// Minutes times 30: 90 minutes is 2700 units, and readUint16ToInt with 30.0F reverses it.
		// Anything above 2184 minutes exceeds 16 bits.
		ByteReader.writeUint16(buffer, time1Off.intValue() * 60 / 2);
		ByteReader.writeUint16(buffer, time2On.intValue() * 60 / 2);
		ByteReader.writeUint16(buffer, time2Off.intValue() * 60 / 2);
		// array returns the whole backing array, all 37 bytes, independent of the buffer position.
		return buffer.array();
	}

	public void setTime1On(Integer time1On) {
		this.time1On = time1On;
	}

	public Integer getOffDelayMinutes() {
		return offDelayMinutes;
	}

	public void setTime2Off(Integer time2Off) {
		this.time2Off = time2Off;
	}

	public Integer getOnTimeMinutes() {
		return onTimeMinutes;
	}

	public void setTime2On(Integer time2On) {
		this.time2On = time2On;
	}

	public Integer getSocLowPercentOff() {
		return socLowPercentOff;
	}

	public Integer getSocLowPercentOn() {
		return socLowPercentOn;
	}

	public Float getSolarCurrentHighOff() {
		return solarCurrentHighOff;
	}

	public Float getSolarCurrentHighOn() {
		return solarCurrentHighOn;
	}

	public Float getStartVoltageHighOff() {
		return startVoltageHighOff;
	}

	public Float getStartVoltageHighOn() {
		return startVoltageHighOn;
	}

	public Float getStartVoltageLowOff() {
		return startVoltageLowOff;
	}

	public Float getStartVoltageLowOn() {
		return startVoltageLowOn;
	}

	public Integer getTemperatureHighOff() {
		return temperatureHighOff;
	}

	public Integer getTemperatureHighOn() {
		return temperatureHighOn;
	}

	public Integer getTemperatureLowOff() {
		return temperatureLowOff;
	}

	public Integer getTemperatureLowOn() {
		return temperatureLowOn;
	}

	public Integer getTime1Off() {
		return time1Off;
	}

	@Override
	public String toString() {
		// Used by the reading constructor to log the decoded settings; the argument order follows
		// the field declarations.
		return String.format(
				"RelaySettings [aInvert=%s, aSocBased=%s, aBoardVoltage=%s, aStarterVoltage=%s, aTemperature=%s, aSolarCurrent=%s, aTime=%s, aReserved=%s, aOnTimeMinutes=%s, aOffDelayMinutes=%s, aSocLowPercentOn=%s, aSocLowPercentOff=%s, aBoardVoltageLowOn=%s, aBoardVoltageLowOff=%s, aBoardVoltageHighOn=%s, aBoardVoltageHighOff=%s, aStartVoltageLowOn=%s, aStartVoltageLowOff=%s, aStartVoltageHighOn=%s, aStartVoltageHighOff=%s, aTemperatureLowOn=%s, aTemperatureLowOff=%s, aTemperatureHighOn=%s, aTemperatureHighOff=%s, aSolarCurrentHighOn=%s, aSolarCurrentHighOff=%s, aTime1On=%s, aTime1Off=%s, aTime2On=%s, aTime2Off=%s]",
				invert, socBased, boardVoltage, starterVoltage, temperature, solarCurrent, time, reserved,
				onTimeMinutes, offDelayMinutes, socLowPercentOn, socLowPercentOff, boardVoltageLowOn,
				boardVoltageLowOff, boardVoltageHighOn, boardVoltageHighOff, startVoltageLowOn, startVoltageLowOff,
				startVoltageHighOn, startVoltageHighOff, temperatureLowOn, temperatureLowOff, temperatureHighOn,
				temperatureHighOff, solarCurrentHighOn, solarCurrentHighOff, time1On, time1Off, time2On, time2Off);
	}

	public Integer getTime1On() {
		return time1On;
	}

	public Integer getTime2Off() {
		return time2Off;
	}

	public Integer getTime2On() {
		return time2On;
	}

	public boolean isBoardVoltage() {
		return boardVoltage;
	}

	public boolean isInvert() {
		return invert;
	}

	public boolean isSocBased() {
		return socBased;
	}

	/** Reads the settings from the layout written by {@link #toBytes()}. */
	public RelaySettings(ByteBuffer buffer) {
		// Reads from the buffer's current position and advances it by 37 bytes on success. If a
		// read throws, the exception is caught and logged, fields read so far keep their values
		// and the rest stay null or false.
		try {
			int flags = ByteReader.readUint8(buffer);
			invert = ByteReader.isBitSet(flags, 0);
			socBased = ByteReader.isBitSet(flags, 1);
			boardVoltage = ByteReader.isBitSet(flags, 2);
			starterVoltage = ByteReader.isBitSet(flags, 3);
			temperature = ByteReader.isBitSet(flags, 4);
			solarCurrent = ByteReader.isBitSet(flags, 5);
			time = ByteReader.isBitSet(flags, 6);
			reserved = ByteReader.isBitSet(flags, 7);
			onTimeMinutes = ByteReader.readUint8Integer(buffer);
			offDelayMinutes = ByteReader.readUint8Integer(buffer);
			socLowPercentOn = ByteReader.readUint8(buffer) & 0x7f;
			socLowPercentOff = ByteReader.readUint8(buffer) & 0x7f;
			boardVoltageLowOn = ByteReader.readUint16DivFloat(buffer, 1000);
			boardVoltageLowOff = ByteReader.readUint16DivFloat(buffer, 1000);
			boardVoltageHighOn = ByteReader.readUint16DivFloat(buffer, 1000);
			boardVoltageHighOff = ByteReader.readUint16DivFloat(buffer, 1000);
			startVoltageLowOn = ByteReader.readUint16DivFloat(buffer, 1000);
			startVoltageLowOff = ByteReader.readUint16DivFloat(buffer, 1000);
			startVoltageHighOn = ByteReader.readUint16DivFloat(buffer, 1000);
			startVoltageHighOff = ByteReader.readUint16DivFloat(buffer, 1000);
			temperatureLowOn = ByteReader.readUint8Integer(buffer);
			temperatureLowOff = ByteReader.readUint8Integer(buffer);
			temperatureHighOn = ByteReader.readUint8Integer(buffer);
			temperatureHighOff = ByteReader.readUint8Integer(buffer);
			// Divisor 10 undoes the tenths written by toBytes, so a raw 123 reads as 12.3.
			solarCurrentHighOn = ByteReader.readUint16DivFloat(buffer, 10);
			solarCurrentHighOff = ByteReader.readUint16DivFloat(buffer, 10);
			// The order time1On, time1Off, time2On, time2Off must match the write order in
			// toBytes.
			time1On = ByteReader.readUint16ToInt(buffer, 30.0F);
			time1Off = ByteReader.readUint16ToInt(buffer, 30.0F);
			time2On = ByteReader.readUint16ToInt(buffer, 30.0F);
			time2Off = ByteReader.readUint16ToInt(buffer, 30.0F);
			// Logs the decoded fields and then re-encodes them with toBytes, so the log shows the
			// bytes this object would send and they can be compared with the input; an error in
			// either step lands in the catch below.
			SolarLog.logText(TAG, toString());
			SolarLog.logBytes(TAG, toBytes());
		} catch (Exception e) {
			SolarLog.logError(TAG, e);
		}
	}
}
