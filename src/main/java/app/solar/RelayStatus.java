/*
 * Decodes a relay status value into eight flags, bit 0 onOff through bit 7 reserved, and getCode
 * packs them back into an int. A null value leaves every flag false, and only bits 0 to 7 of the
 * input are looked at, so a value of 0x1FF gives a getCode of 255.
 */
package app.solar;

import java.util.BitSet;

public class RelayStatus {
	private boolean onOff;
	private boolean socBased;
	private boolean boardVoltage;
	private boolean starterVoltage;
	private boolean temperature;
	private boolean solarCurrent;
	private boolean time;
	private boolean reserved;

	public RelayStatus(Integer value) {
		if (value == null) {
			return;
		}
		int bits = value;
		onOff = ByteReader.isBitSet(bits, 0);
		socBased = ByteReader.isBitSet(bits, 1);
		boardVoltage = ByteReader.isBitSet(bits, 2);
		starterVoltage = ByteReader.isBitSet(bits, 3);
		temperature = ByteReader.isBitSet(bits, 4);
		solarCurrent = ByteReader.isBitSet(bits, 5);
		time = ByteReader.isBitSet(bits, 6);
		reserved = ByteReader.isBitSet(bits, 7);
	}

	/** Packs the status flags into the bits of an int, bit 0 being onOff. */
	public int getCode() {
		BitSet set = new BitSet();
		set.set(0, onOff);
		set.set(1, socBased);
		set.set(2, boardVoltage);
		set.set(3, starterVoltage);
		set.set(4, temperature);
		set.set(5, solarCurrent);
		set.set(6, time);
		set.set(7, reserved);
		int result = 0;
		// set.length() is one past the highest set bit, so the loop stops early when the upper
		// flags are clear; onOff with temperature yields 1 + 16 = 17, and an all-clear set yields
		// 0.
		for (int i = 0; i < set.length(); i++) {
			result = (int) (result + (set.get(i) ? 1L << i : 0L));
		}
		return result;
	}

	public boolean getBoardVoltage() {
		return boardVoltage;
	}

	public boolean getOnOff() {
		return onOff;
	}

	public boolean getSocBased() {
		return socBased;
	}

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

	@Override
	public String toString() {
		return String.format(
				"RelaisStatus [aOnOff=%s, aSocBased=%s, aBoardVoltage=%s, aStarterVoltage=%s, aTemperature=%s, aSolarCurrent=%s, aTime=%s, aReserved=%s]",
				onOff, socBased, boardVoltage, starterVoltage, temperature, solarCurrent, time, reserved);
	}
}
