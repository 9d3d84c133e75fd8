/*
 * Holds a serializable record of one device, keyed by an address that is fixed at construction and
 * has no setter. It also stores the entry time and the model, version, firmware and pnp strings.
 * BleDevice.toDeviceInfo fills it, and loadDeviceInfo copies it back into a device.
 */
package app.base;

import app.database.DeviceTable;

import java.io.Serializable;
import java.util.Date;

public class DeviceInfo implements Serializable {
	private String address;
	private Date entryTime;
	private String model;
	private String version;
	private String firmware;
	private String pnp;

	public DeviceInfo(String aAddress) {
		super();
		address = aAddress;
	}

	public String getAddress() {
		return address;
	}

	public Date getEntryTime() {
		return entryTime;
	}

	public String getFirmware() {
		return firmware;
	}

	public String getModel() {
		return model;
	}

	public String getPnp() {
		return pnp;
	}

	public String getVersion() {
		return version;
	}

	public void setEntryTime(Date aEntryTime) {
		this.entryTime = aEntryTime;
	}

	public void setFirmware(String aFirmware) {
		this.firmware = aFirmware;
	}

	public void setModel(String aModel) {
		this.model = aModel;
	}

	public void setPnp(String aPnp) {
		this.pnp = aPnp;
	}

	public void setVersion(String aVersion) {
		this.version = aVersion;
	}
	
	@Override
	public String toString() {
		// An unset entry time prints as null; a set one is formatted with DeviceTable.dateFormat.
		return String
				.format("DeviceInfo [aAddress=%s, aEntryTime=%s, aModel=%s, aVersion=%s, aFirmware=%s, aPnp=%s]",
						address, entryTime == null ? null : DeviceTable.dateFormat.format(entryTime),
						model, version, firmware, pnp);
	}
}
