package app.solar;

import app.logging.AppUtils;
import app.logging.FileLogger;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Battery real-time status
 */
public class SerialBatteryStatus implements Serializable, ProtocolRecord
{
	private static String TAG = "SerialBS";
	private Double batteryVoltage;
	private Double solarVoltage;
	private Double solarCurrent;
	private Integer solarChargerStatus;

	/**
	 * Leaves every field null when the frame is null, shorter than 15 bytes, not started by 0x1A
	 * or fails the checksum; getters then return null.
	 */
	public SerialBatteryStatus(byte[] bytes)
	{
		try {
			if (bytes == null) {
				FileLogger.warningFormat(TAG, "SerialBS() - incoming bytes are null");
				return;
			}
			if (bytes.length < 15) {
				FileLogger.warningFormat(TAG, "SerialBS() - incoming bytes are too short");
				return;
			}
			if (bytes[0] != (byte)0x1A) {
				FileLogger.warningFormat(TAG, "SerialBS() - incoming bytes not beginning with 0x1a");
				return;
			}

			// compute checksum and compare with the received one
			byte checksum = bytes[14];
			// The received checksum sits at byte 14 and must equal the value computed over the
			// frame.
			byte check = AppUtils.checksum(bytes);
			if (check != checksum) {
				FileLogger.debugFormat(
					TAG,
					String.format("SerialBS() - calculated checksum %x does not match expected %x", check, checksum));
				return;
			}

			ByteBuffer buf = ByteBuffer.wrap(bytes);
			// Skips the 0x1A start byte, so the three 16-bit fields come from bytes 1-2, 3-4 and
			// 5-6.
			buf.get();
			this.batteryVoltage = readScaled(buf, 100);
			this.solarVoltage = readScaled(buf, 100);
			this.solarCurrent = readScaled(buf, 10);
			// The charger status is read by index, not from the buffer; the mask gives 0-255
			// instead of a negative byte.
			this.solarChargerStatus = bytes[13] & 0xFF;

		} catch (Exception e) {
			SolarLog.logError(TAG, e);
		}
	}

	/**
	 * Reads an unsigned 16‑bit integer in little‑endian byte order.
	 *
	 * @param buf the {@code ByteBuffer} containing the data
	 * @return the unsigned value as an {@code int} (0‑65535)
	 */
	private static int readUnsignedShort(ByteBuffer buf) {
		// low byte is the first byte in the buffer
		int low = buf.get() & 0xFF;
		// high byte is the second byte
		int high = buf.get() & 0xFF;
		// Example: bytes 0x10, 0x05 give 0x0510 = 1296.
		return (high << 8) | low;
	}

	/**
	 * Converts a battery‑sent 16‑bit value into a {@link Double} scaled by the given factor.
	 *
	 * @param buf the {@code ByteBuffer} positioned at the 16‑bit field
	 * @param scale the divisor to convert the scaled integer into a decimal value
	 * @return the scaled value as a {@code Double}
	 */
	private static Double readScaled(ByteBuffer buf, int scale) {
		int raw = readUnsignedShort(buf);
		// Raw range 0-65535, so a scale of 100 gives 0.00-655.35; 1296 / 100 = 12.96.
		return (double) raw / scale;
	}

	public Double getBatteryVoltage() {
		return this.batteryVoltage;
	}

	public Double getSolarCurrent() {
		return this.solarCurrent;
	}

	public Double getSolarVoltage() {
		return this.solarVoltage;
	}

	public Integer getSolarChargerStatus() {
		return this.solarChargerStatus;
	}

	@Override
	public String toString() {
		return "SerialBS{" + "aBatteryActVoltageV=" + batteryVoltage + ", aSolarActCurrentA=" + solarCurrent + ", aSolarActVoltageV=" + solarVoltage + ", aSolarChargerStatus=" + solarChargerStatus + '}';
	}
}
