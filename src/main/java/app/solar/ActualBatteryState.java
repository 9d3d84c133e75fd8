/*
 * Decodes a four-byte big-endian payload into battery voltage and solar current, each an unsigned
 * 16-bit value in thousandths. A short payload does not throw: the error is caught and logged, and
 * the object keeps null fields.
 */
package app.solar;

import static app.solar.ByteReader.*;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class ActualBatteryState implements Serializable, ProtocolRecord {
	private static String tag = "ActualBS";
	private Double batteryVoltage;
	private Double solarCurrent;

	public ActualBatteryState(byte[] bytes) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Reads bytes 0–1, so raw 12850 gives 12.85; the solar current then comes from bytes
			// 2–3.
			setBatteryVoltage(readUint16DivInt(buffer, 1000));
			setSolarCurrent(readUint16DivInt(buffer, 1000));
			// unboxing fails early if a value is missing
			batteryVoltage.doubleValue();
			solarCurrent.doubleValue();
		} 
		catch (Exception e) {
			SolarLog.logError(tag, e);
		}
	}

	public Double getBatteryVoltage() {
		return batteryVoltage;
	}

	private void setBatteryVoltage(Double batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public Double getSolarCurrent() {
		return solarCurrent;
	}

	private void setSolarCurrent(Double solarCurrent) {
		this.solarCurrent = solarCurrent;
	}

	@Override
	public String toString() {
		return String.format("ActualBS [aBatteryVoltageV=%s, aSolarCurrentA=%s]", batteryVoltage, solarCurrent);
	}

}
