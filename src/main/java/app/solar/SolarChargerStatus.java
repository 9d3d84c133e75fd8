package app.solar;

/**
 * Solar Charger status information, decoded from the status bit flags
 */
public class SolarChargerStatus
{
	// Charger status of MPP charger
	private Integer solarChargerStatus;
	// Bit 0: device is tracking
	private boolean tracking;
	// Bit 3: device is active
	private boolean active;
	// Bit 4: limiting power
	private boolean limiting;
	// Bit 5: AES active
	private boolean aes;

	/**
	 * A null status leaves every flag false.
	 */
	public SolarChargerStatus(Integer chargerStatus)
	{
		this.solarChargerStatus = chargerStatus;
		if (chargerStatus == null) {
			return;
		}
		// Only the low 8 bits count; bits 1, 2, 6 and 7 are ignored.
		byte b = chargerStatus.byteValue();
		this.tracking = (b & 0x01) > 0;
		this.active = (b & 0x08) > 0;
		this.limiting = (b & 0x10) > 0;
		this.aes = (b & 0x20) > 0;
	}

	/**
	 * Is AES active
	 * 
	 * @return Status value
	 */
	public boolean isAes() {
		return aes;
	}

	/** Is Active charging */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Is solar limiting power
	 * 
	 * @return Status value
	 */
	public boolean isLimiting() {
		return limiting;
	}

	/**
	 * Is tracking happening properly
	 * 
	 * @return Status value
	 */
	public boolean isTracking() {
		return tracking;
	}

	@Override
	public String toString() {
		return "SolarChargerStatus{" + "aSolarChargerStatus=" + solarChargerStatus + ", aTracking=" + tracking + ", aActive=" + active + ", aLimiting=" + limiting + ", aAES=" + aes + '}';
	}
}
