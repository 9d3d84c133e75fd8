/*
 * Parses raw Bluetooth LE advertising bytes into the device name, service UUIDs and manufacturer
 * data, and keeps the RSSI and connectable flag passed in. The data is a series of structures,
 * each made of a length byte, a type byte and length-1 value bytes. Parsing stops at a zero length
 * or a length larger than the bytes left. Structures of an unknown type are skipped.
 * BleDevice.applyScanRecord reads the results through the getters, and getServiceUuids returns the
 * record's own list.
 */
package app.base;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class ScanRecord {
	private String deviceName;
	private ArrayList<UUID> serviceUuids = new ArrayList<UUID>();
	private byte[] broadcastBytes;
	private int rssi;
	private Boolean connectable;

	public ScanRecord(byte[] aScanRecord, int aRssi, Boolean aConnectable) {
		rssi = aRssi;
		connectable = aConnectable;
		ByteBuffer tempBuffer = ByteBuffer.wrap(aScanRecord).order(
				ByteOrder.LITTLE_ENDIAN);
		// Needs more than two bytes left to start a structure, so a shorter tail is ignored.
		while (tempBuffer.remaining() > 2) {
			int tempLength = tempBuffer.get() & 0xFF;
			if (tempLength == 0)
				break;
			if (tempLength > tempBuffer.remaining())
				break;
			byte tempAdType = tempBuffer.get();
			switch (tempAdType) {
			// Type 0xFF is manufacturer-specific data. A later structure of this type replaces an
			// earlier one.
			case (byte) 0xFF:
				byte[] tempBroadcastBytes = new byte[--tempLength];
				tempBuffer.get(tempBroadcastBytes);
				broadcastBytes = tempBroadcastBytes;
				break;
			// Type 0x09 is the complete local name, decoded with the platform default charset.
			case 0x09:
				byte[] tempDeviceNameBytes = new byte[--tempLength];
				tempBuffer.get(tempDeviceNameBytes);
				deviceName = new String(tempDeviceNameBytes);
				break;
			// Types 0x02 and 0x03 list 16-bit UUIDs. For example, bytes 03 03 34 12 read as the
			// little-endian short 0x1234, giving "00001234-0000-1000-8000-00805f9b34fb". UUIDs
			// from every such structure accumulate in one list.
			case 0x02:
			case 0x03:
				tempLength--;
				while (tempLength >= 2) {
					short tempShortUuid = tempBuffer.getShort();
					String tempStringUuid = String.format(
							"%08x-0000-1000-8000-00805f9b34fb", tempShortUuid);
					serviceUuids.add(UUID.fromString(tempStringUuid));
					tempLength -= 2;
				}
				((Buffer) tempBuffer).position(tempBuffer.position() + tempLength);
				break;
			// Types 0x06 and 0x07 list 128-bit UUIDs, stored little-endian, so the first eight
			// bytes are the least significant half.
			case 0x06:
			case 0x07:
				tempLength--;
				while (tempLength >= 16) {
					long lsb = tempBuffer.getLong();
					long msb = tempBuffer.getLong();
					serviceUuids.add(new UUID(msb, lsb));
					tempLength -= 16;
				}
				((Buffer) tempBuffer).position(tempBuffer.position() + tempLength);
				break;
			default:
				((Buffer) tempBuffer).position(tempBuffer.position() + tempLength - 1);
				break;
			}
		}
	}

	public byte[] getBroadcastBytes() {
		return broadcastBytes;
	}

	public Boolean getConnectable() {
		return connectable;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public int getRssi() {
		return rssi;
	}

	public ArrayList<UUID> getServiceUuids() {
		return serviceUuids;
	}

	@Override
	public String toString() {
		return String
				.format("ScanRecord [aServices=%s, aDeviceName=%s, aBroadcastBytes=%d]",
						serviceUuids.toString(), deviceName,
						broadcastBytes != null ? broadcastBytes.length : 0);
	}
}
