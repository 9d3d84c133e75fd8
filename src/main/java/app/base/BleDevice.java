/*
 * Represents one Bluetooth LE device. It can be built from a live scan (a BluetoothDevice plus a
 * parsed ScanRecord), from stored DeviceInfo, or from a Parcel. applyScanRecord sets the device
 * type from the advertised service UUIDs and marks the device Online, and loadDeviceInfo sets the
 * type from the stored model prefix. toDeviceInfo writes the current values back into that same
 * info object. The model comes from deviceType plus two characters of pnp, and feature checks use
 * either that model or string comparisons of version. Identity is the address alone, and sorting
 * is by state, then address.
 */
package app.base;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import app.solar.BroadcastData;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceState;
import de.meltetor.bblib.DeviceType;
import de.meltetor.bblib.ServiceIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BleDevice implements Parcelable, Comparable<BleDevice> {
	/**
	 * Android uses this to rebuild a device through the Parcel constructor, for example when a
	 * device is passed between components.
	 */
	public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {

		public BleDevice[] newArray(int size) {
			return new BleDevice[size];
		}

		public BleDevice createFromParcel(Parcel in) {
			return new BleDevice(in);
		}
	};
	/**
	 * Stays null until a scan record is applied. Neither this nor info is written by
	 * writeToParcel, so a copy rebuilt from a Parcel has both null.
	 */
	private Boolean connectable;

	/**
	 * Stays -1 until setConnectionId receives a non-null value.
	 */
	protected int connectionId = -1;

	protected String address;
	protected String name;
	protected DeviceType deviceType;
	protected String version;
	protected DeviceState state;
	protected BluetoothDevice device;
	protected BroadcastData extraData;
	protected int rssi;
	protected ArrayList<UUID> serviceUuids;
	protected String firmware;
	protected String pnp;
	protected DeviceInfo info;

	public BleDevice(BluetoothDevice aDevice, String aName,
			ScanRecord aRecord) {
		this(aDevice.getAddress(), aName, DeviceState.Online);
		setDevice(aDevice);
		applyScanRecord(aRecord);
	}

	public BleDevice(BluetoothDevice aDevice, String aName, DeviceState aState) {
		this(aDevice.getAddress(), aName, aState);
		setDevice(aDevice);
	}

	/**
	 * Without an explicit state, the device starts in the Upgrade state rather than Online.
	 */
	public BleDevice(BluetoothDevice aDevice, String aName) {
		this(aDevice, aName, DeviceState.Upgrade);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so both methods must change
	 * together.
	 */
	public BleDevice(Parcel in) {
		address = in.readString();
		name = in.readString();
		deviceType = (DeviceType) in.readSerializable();
		version = in.readString();
		state = (DeviceState) in.readSerializable();
		device = in.readParcelable(BleDevice.class.getClassLoader());
		extraData = (BroadcastData) in.readSerializable();
		rssi = in.readInt();
		serviceUuids = (ArrayList<UUID>) in.readSerializable();
		firmware = in.readString();
		pnp = in.readString();
		connectionId = in.readInt();
	}

	public BleDevice(String aAddress, String aName, DeviceState aState) {
		super();
		address = aAddress;
		name = aName;
		state = aState;
	}

	/**
	 * The device starts Offline here, and only a later applyScanRecord marks it Online.
	 */
	public BleDevice(String aAddress, String aName, DeviceInfo aInfo) {
		this(aAddress, aName, DeviceState.Offline);
		loadDeviceInfo(aInfo);
	}

	/**
	 * Strips one leading "V", so "V114" becomes "114", while "114" and "" are kept as they are.
	 */
	private void parseVersion(String aVersionString) {
		if (aVersionString.startsWith("V")) {
			version = aVersionString.substring(1);
		} else {
			version = aVersionString;
		}
	}

	public boolean isBasicModel() {
		DeviceModel temp = getModel();
		return temp == DeviceModel.BB01 || temp == DeviceModel.BB02;
	}

	/**
	 * Compares strings character by character; for example, "110" against "109" matches on '1',
	 * then '1' > '0', so the result is true. A BlueSun device returns false whatever its version.
	 */
	public boolean isVersionAtLeast109() {
		if (version == null) {
			return false;
		}
		if (deviceType == DeviceType.BlueSun) {
			return false;
		}
		return version.compareTo("109") >= 0;
	}

	public boolean isLorreTec() {
		return deviceType == DeviceType.LorreTec;
	}

	public boolean isBb20Model() {
		DeviceModel temp = getModel();
		return temp == DeviceModel.BB20 || temp == DeviceModel.BB21;
	}

	public void setDevice(BluetoothDevice aDevice) {
		this.device = aDevice;
	}

	/**
	 * A null id is ignored, so the previous id, or -1, stays in place.
	 */
	public void setConnectionId(Integer aId) {
		if (aId != null) {
			this.connectionId = aId;
		}
	}

	/**
	 * aInfo and its model must be non-null. A model starting with neither "BB" nor "BS" leaves
	 * deviceType unchanged, while firmware, pnp and version are overwritten even when they are
	 * null.
	 */
	public void loadDeviceInfo(DeviceInfo aInfo) {
		info = aInfo;
		firmware = info.getFirmware();
		pnp = info.getPnp();
		version = info.getVersion();
		if (aInfo.getModel().startsWith("BB")) {
			deviceType = DeviceType.LorreTec;
		} else if (aInfo.getModel().startsWith("BS")) {
			deviceType = DeviceType.BlueSun;
		}
	}

	/**
	 * Keeps the second "/"-separated part: "abc/123/x" gives "123". Input without "/" leaves
	 * firmware unchanged.
	 */
	public void setFirmware(String aFirmwareString) {
		String[] tempParts = aFirmwareString.split("/");
		if (tempParts.length > 1) {
			firmware = tempParts[1];
		}
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public void setPnp(String aPnp) {
		this.pnp = aPnp;
	}

	/**
	 * deviceType is reset to UNKNOWN first, so a record without a known service clears an earlier
	 * type. If both services are listed, LorreTec wins. Empty or absent manufacturer data keeps
	 * the previous extraData.
	 */
	public void applyScanRecord(ScanRecord aRecord) {
		byte[] tempBytes = aRecord.getBroadcastBytes();
		if (tempBytes != null && tempBytes.length > 0) {
			extraData = new BroadcastData(tempBytes);
		}
		// This is the record's own list, not a copy. ScanRecord creates it on construction and
		// never replaces it, so it is never null here.
		serviceUuids = aRecord.getServiceUuids();
		rssi = aRecord.getRssi();
		connectable = aRecord.getConnectable();
		deviceType = DeviceType.UNKNOWN;
		if (serviceUuids.contains(ServiceIdentifier.SERVICE_BB.getUuid())) {
			deviceType = DeviceType.LorreTec;
		} else if (serviceUuids.contains(ServiceIdentifier.SERVICE_BS.getUuid())) {
			deviceType = DeviceType.BlueSun;
		}
		state = DeviceState.Online;
	}

	public void setState(DeviceState aState) {
		state = aState;
	}

	/**
	 * For example, "BB_V114" splits into "BB" and "V114", so version becomes "114". A name without
	 * "_" sets version to "".
	 */
	public void setVersionFromName(String mDeviceName) {
		String[] mNameParts = mDeviceName.split("_");
		if (mNameParts.length > 1) {
			parseVersion(mNameParts[1]);
		} else {
			parseVersion("");
		}
	}

	/**
	 * Only the address decides equality, so scans of the same device at different times are equal.
	 * Two null addresses also count as equal.
	 */
	@Override
	public boolean equals(Object aOther) {
		if (this == aOther) {
			return true;
		}
		if (aOther == null) {
			return false;
		}
		BleDevice tempOther = (BleDevice) aOther;
		if (address == null) {
			if (tempOther.address != null) {
				return false;
			}
		} else if (!address.equals(tempOther.address)) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the address alone, to match equals: the result is 31 for a null address, otherwise 31
	 * plus the address hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		return result;
	}

	/**
	 * Orders first by the declaration order of the DeviceState constants, then by address text.
	 */
	public int compareTo(BleDevice aOther) {
		int temp = state.compareTo(aOther.state);
		if (temp != 0) {
			return temp;
		}
		return address.compareTo(aOther.getAddress());
	}

	public String getAddress() {
		return address;
	}

	public BroadcastData getExtraData() {
		return extraData;
	}

	public Boolean getConnectable() {
		return connectable;
	}

	/**
	 * Updates and returns the stored info instead of a new object, so earlier holders of it see
	 * the changes. The entry time is set to now only while the device is online, so an offline
	 * device keeps the time it was last seen.
	 */
	public DeviceInfo toDeviceInfo() {
		if (info == null) {
			info = new DeviceInfo(address);
		}
		if (state == DeviceState.Online || info.getEntryTime() == null) {
			info.setEntryTime(new Date());
		}
		info.setFirmware(firmware);
		// Stores the enum constant's name, so a device without pnp or deviceType is stored as
		// "UNKNOWN".
		info.setModel(getModel().name());
		info.setPnp(pnp);
		info.setVersion(version);
		return info;
	}

	/**
	 * Needs a pnp of at least ten characters. The characters at index 8 and 9 form the code, so a
	 * pnp of "0123456789" passes "89".
	 */
	public DeviceModel getModel() {
		if (deviceType != null && pnp != null) {
			return DeviceModel.fromCode(deviceType, pnp.substring(8, 10));
		}
		return DeviceModel.UNKNOWN;
	}

	public String getFirmware() {
		return firmware;
	}

	/**
	 * A null or whitespace-only name falls back to the address.
	 */
	public String getDisplayName() {
		if (name == null || name.trim().isEmpty()) {
			return address;
		}
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	public ServiceIdentifier getServiceType() {
		return getDeviceType().getServiceIdentifier();
	}

	public DeviceState getState() {
		return state;
	}

	@Override
	public String toString() {
		return String.format(
				"Device [aAddress=%s, aName=%s, aDeviceType=%s, aDeviceModel=%s, aVersion=%s, aState=%s]",
				address, name, deviceType, getModel(), version, state);
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Unlike isVersionAtLeast109, this check does not exclude BlueSun devices.
	 */
	public boolean isVersionAtLeast114() {
		if (version == null) {
			return false;
		}
		return version.compareTo("114") >= 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the same order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(address);
		parcel.writeString(name);
		parcel.writeSerializable(deviceType);
		parcel.writeString(version);
		parcel.writeSerializable(state);
		parcel.writeParcelable(device, flags);
		parcel.writeSerializable(extraData);
		parcel.writeInt(rssi);
		parcel.writeSerializable(serviceUuids);
		parcel.writeString(firmware);
		parcel.writeString(pnp);
		parcel.writeInt(connectionId);
	}

	public boolean isVersionAtLeast136() {
		if (version == null) {
			return false;
		}
		return version.compareTo("136") >= 0;
	}

	public boolean isVersionAtLeast204() {
		if (version == null) {
			return false;
		}
		return version.compareTo("204") >= 0;
	}

	public boolean isVersionAtLeast408() {
		if (version == null) {
			return false;
		}
		return version.compareTo("408") >= 0;
	}

	public String getName() {
		return name;
	}

	public String getFirmwareVersion() {
		return version;
	}

	public String getFirmwareBuild() {
		return firmware;
	}

	public boolean hasBooster() {
		return getModel().supportsBooster();
	}

	public boolean hasRelais() {
		return getModel().hasRelais();
	}

	/**
	 * Each supports method maps a feature to a version threshold: settings need 109, factory info
	 * 136, starter voltage trim 204, and true RMS 408.
	 */
	public boolean supportsSettings() {
		return isVersionAtLeast109();
	}

	public boolean supportsFactoryInfo() {
		return isVersionAtLeast136();
	}

	public boolean supportsStarterVoltageGainTrim() {
		return isVersionAtLeast204();
	}

	public boolean supportsTrueRms() {
		return isVersionAtLeast408();
	}

	/**
	 * The basic models count only the total charge.
	 */
	public boolean isTotalChargeOnly() {
		return isBasicModel();
	}

	/**
	 * Creates a new inner object on each call, and it reads this device's current model when
	 * queried.
	 */
	public Features getFeatures() {
		return new Features();
	}

	/**
	 * What the model reports beyond the battery values.
	 */
	public class Features {
		public boolean hasChargerStatus() {
			return getModel().hasSolar();
		}
	}
}
