/*
 * Decodes a four-byte big-endian payload into two accumulated solar totals. Charge comes from
 * bytes 0–1 divided by 10 and energy from bytes 2–3 divided by 0.95. If decoding fails, the error
 * is logged and the fields not yet read stay null.
 */
package app.solar;

import static app.solar.ByteReader.*;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class AccumulatedData implements Serializable, ProtocolRecord {
	private static String tag = "Accumulated";
	private Double solarChargeAh, solarEnergyWh;

	public AccumulatedData(byte[] bytes) {
		try {
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			// Each read advances the shared buffer, so raw 1234 here gives 123.4 and the energy
			// read starts at byte 2.
			setSolarChargeAh(readUint16DivInt(buffer, 10));
			setSolarEnergyWh(readUint16Div(buffer,0.95f));
		}
		catch (Exception e) {
			SolarLog.logError(tag, e);
		}
	}

	public Double getSolarChargeAh() {
		return solarChargeAh;
	}

	public Double getSolarEnergyWh() {
		return solarEnergyWh;
	}

	private void setSolarChargeAh(Double solarChargeAh) {
		this.solarChargeAh = solarChargeAh;
	}

	private void setSolarEnergyWh(Double solarEnergyWh) {
		this.solarEnergyWh = solarEnergyWh;
	}

	@Override
	public String toString() {
		return String.format("Accumulated [aSolarChargeAh=%s, aSolarEnergyWh=%s]", solarChargeAh, solarEnergyWh);
	}

}
