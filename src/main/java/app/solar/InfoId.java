/*
 * Names the info codes that a short notification carries in its low byte, and resolves a code back
 * to its constant by a linear scan of all values.
 */
package app.solar;

public enum InfoId {
	BatteryActCurrent(0),
	BatteryActCharge(1),
	BatteryActSoc(2),
	BatteryMaxCurrent(3),
	BatteryMinCurrent(4),
	BatteryMaxCharge(5),
	BatteryMinCharge(6),
	BatteryMaxVoltage(7),
	BatteryMinVoltage(8),
	SolarMaxCurrent(9),
	SolarMaxPower(10),
	ActTemperature(11),
	MinTemperature(12),
	MaxTemperature(13),
	BatteryTotCharge(14),
	BatteryTotDisCharge(15),
	BatteryTotExtCharge(16),
	BatteryActVoltage(17),
	SolarActCurrent(18),
	SolarTotCharge(19),
	SolarTotEnergy(20),
	SolarChargerStatus(21),
	SolarActVoltage(22),
	/**
	 * IntraDayLog lies outside the contiguous 0 to 22 run; any other unlisted code, such as 23,
	 * resolves to UNKNOWN.
	 */
	IntraDayLog(128),
	UNKNOWN(-1);

	private int code;

	InfoId(int code) {
		this.code = code;
	}

	/** Returns the info id with the given code, or UNKNOWN if there is none. */
	public static InfoId fromCode(int code) {
		for (InfoId infoId : values()) {
			if (infoId.code == code) {
				return infoId;
			}
		}
		return UNKNOWN;
	}
}
