/*
 * Parses a broadcast payload whose length selects its layout. Null or under 7 bytes leaves the
 * defaults; exactly 7 bytes is a short form with voltage in hundredths, a skipped value, battery
 * current and state of charge. Longer payloads carry voltage, solar current and two 32-bit totals
 * in thousandths, then battery current and state of charge if enough bytes follow. Every field is
 * read in order from one buffer, so each setter call consumes the next bytes.
 */
package app.solar;

import static app.solar.ByteReader.*;

import app.logging.FileLogger;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class BroadcastData implements Serializable {
	private static String tag = "Broadcast";

	/**
	 * These four start at zero so getBatteryPower can multiply without unboxing null after an
	 * early return; battery current and state of charge stay null unless their bytes are present.
	 */
	private Float batteryVoltage = 0f;
	private Float solarCurrent = 0f;
	private Double solarCharge = 0d;
	private Double solarEnergy = 0d;
	private Float batteryCurrent;
	private Integer batterySoc;

	public BroadcastData(byte[] bytes) {
		if (bytes == null)
			return;
		try {
			int len = bytes.length;
			if (len < 7)
				return;
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			if( len == 7 ) {
				setBatteryVoltage(readUint16DivFloat(buffer, 100));
				readUint16DivFloat(buffer, 100);  // value is read and ignored
				// Signed 16-bit value divided by 125, so raw -250 gives -2.0.
				setBatteryCurrent(readInt16DivFloat(buffer,125));
				setBatterySoc(readUint8(buffer));
				return;
			}
			setBatteryVoltage(readUint16DivFloat(buffer, 1000));
			setSolarCurrent(readUint16DivFloat(buffer, 1000));
			// Charge takes bytes 4–7 and energy bytes 8–11, unsigned and in thousandths, so raw
			// 1500 gives 1.5.
			setSolarCharge(readUint32Div(buffer, 1000));
			setSolarEnergy(readUint32Div(buffer, 1000));
			// Battery current sits at bytes 12–13 and state of charge at byte 14.
			if (len > 12) {
				setBatteryCurrent(readInt16DivFloat(buffer,125));  
				if (len > 14) {
					setBatterySoc(readUint8(buffer));
				}
			}
			if (FileLogger.isVerboseEnabled())
				SolarLog.logText(tag, toString());
		} catch (Exception e) {
			SolarLog.logError(tag, e);
		}
	}

	public Float getBatteryCurrent() {
		return batteryCurrent;
	}

	public Integer getBatterySoc() {
		return batterySoc;
	}

	private void setBatteryCurrent(Float batteryCurrent) {
		this.batteryCurrent = batteryCurrent;
	}

	private void setBatterySoc(Integer batterySoc) {
		this.batterySoc = batterySoc;
	}

	public Float getBatteryVoltage() {
		return batteryVoltage;
	}

	private void setBatteryVoltage(Float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public Double getSolarCharge() {
		return solarCharge;
	}

	private void setSolarCharge(Double solarCharge) {
		this.solarCharge = solarCharge;
	}

	public Float getSolarCurrent() {
		return solarCurrent;
	}

	private void setSolarCurrent(Float solarCurrent) {
		this.solarCurrent = solarCurrent;
	}

	public Double getSolarEnergy() {
		return solarEnergy;
	}

	private void setSolarEnergy(Double solarEnergy) {
		this.solarEnergy = solarEnergy;
	}

	/**
	 * Uses only battery voltage and solar current: 12.5 and 2.0 give 25.0.
	 */
	public Double getBatteryPower() {
		return (double) (batteryVoltage * solarCurrent);
	}

	@Override
	public String toString() {
		return String
				.format("Broadcast [aBatteryVoltageV=%s, aSolarCurrentA=%s, aSolarChargeAh=%s, aSolarEnergyWh=%s, aBatteryCurrentA=%s, aBatterySocPercent=%s]",
						batteryVoltage, solarCurrent, solarCharge, solarEnergy, batteryCurrent, batterySoc);
	}

}
