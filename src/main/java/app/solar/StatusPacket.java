/*
 * Decodes a status packet in which only the first byte, the solar charger status, is read. Any
 * further bytes are ignored. Null or empty input leaves the status null.
 */
package app.solar;

import app.logging.FileLogger;

import java.io.Serializable;

/**
 * Status information
 */
public class StatusPacket implements Serializable, ProtocolRecord
{
	private static String TAG = "StatusBS";
	// Solar Charger status
	private Integer solarChargerStatus;

	public StatusPacket(byte[] bytes)
	{
		try {
			SolarLog.logBytes(TAG, bytes);
			if (bytes == null || bytes.length < 1) {
				FileLogger.warningFormat(TAG, "StatusBS() - incoming bytes are null or too short");
				return;
			}

			// Masking reads the signed byte as 0–255, e.g. 0x88 gives 136 instead of -120.
			this.solarChargerStatus = bytes[0] & 0xFF;
			SolarLog.logText(TAG, this.toString());
		} catch (Exception e) {
			SolarLog.logError(TAG, e);
		}
	}

	public Integer getSolarChargerStatus()
	{
		return this.solarChargerStatus;
	}

	@Override
	public String toString() {
		return "StatusBS{aSolarChargerStatus=" + this.solarChargerStatus + '}';
	}
}
