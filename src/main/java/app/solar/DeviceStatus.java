package app.solar;

import app.logging.FileLogger;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Mutable holder for the values of a notification from the solar device. This class can parse the
 * bytes of a notification and make the data available as fields with getter methods.
 * All information is scaled to its natural dimension, i.e. voltage in V, current in A, charge in Ah,
 * energy in Wh and temperature in °C.
 */
public class DeviceStatus implements Serializable, Cloneable {
	/** Booster actual output voltage [V] */
	private Double boosterOutVoltage;
	/** Booster actual input voltage [V] */
	private Double boosterInpVoltage;
	/** Booster actual output current [A] */
	private Double boosterOutCurrent;
	/** Booster status */
	private Integer boosterStatus;
	/** Booster total charge [Ah] */
	private Double boosterTotCharge;
	/** Free heap */
	private Integer freeHeap;
	/** Relay status bits */
	private Integer relaisStatus;
	/** Battery actual current [A] */
	private Double batteryActCurrent;
	/** Battery actual charge [Ah] */
	private Double batteryActCharge;
	/** Battery actual soc [%] */
	private Double batteryActSoc;
	/** Battery maximum current [A] */
	private Double batteryMaxCurrent;
	/** Battery minimum current [A] */
	private Double batteryMinCurrent;
	/** Battery maximum charge [Ah] */
	private Double batteryMaxCharge;
	/** Battery minimum charge [Ah] */
	private Double batteryMinCharge;
	/** Battery maximum voltage [V] */
	private Double batteryMaxVoltage;
	/** Battery minimum voltage [V] */
	private Double batteryMinVoltage;
	/** Solar maximum current [A] */
	private Double solarMaxCurrent;
	/** Solar maximum power [W] */
	private Long solarMaxPower;
	/** Actual temperature [°C] */
	private Double actTemperature;
	/** Minimum temperature [°C] */
	private Double minTemperature;
	/** Maximum temperature [°C] */
	private Double maxTemperature;
	/** Total battery charge [Ah] */
	private Double batteryTotCharge;
	/** Total battery depletion [Ah] */
	private Double batteryTotDisCharge;
	/** Total external battery charge [Ah] */
	private Double batteryTotExtCharge;
	/** Battery actual voltage [V] */
	private Double batteryActVoltage;
	/** Solar actual current [A] */
	private Double solarActCurrent;
	/** Solar actual power [W] */
	private Double solarActPower;
	/** Solar total charge [Ah] */
	private Double solarTotCharge;
	/** Solar total energy [Wh] */
	private Long solarTotEnergy;
	/** Solar actual voltage [V] */
	private Double solarActVoltage;
	/** Record number within the intra-day log */
	private byte intraDayLog;
	/** Solar charge controller status */
	private Integer solarChargerStatus;

	public Integer getFreeHeap() {
		return freeHeap;
	}
	public Double getSolarActCurrent() {
		return solarActCurrent;
	}
	/**
	 * Returns the stored power when one was set. Otherwise it derives the power from battery
	 * voltage times solar current divided by 0.95, e.g. 12.0 V × 1.9 A / 0.95 = 24.0 W. Within
	 * this class only setSolarActPower stores a value, so after parsing callers see the derived
	 * one. The result is null when either input is missing.
	 */
	public Double getSolarActPower() {
		if (solarActPower != null) {
			return solarActPower;
		}
		if (batteryActVoltage != null && solarActCurrent != null) {
			return (batteryActVoltage * solarActCurrent) / 0.95;
		}
		return null;
	}
	public Double getSolarActVoltage() {
		return solarActVoltage;
	}
	public Integer getSolarChargerStatus() {
		return solarChargerStatus;
	}
	public Double getSolarMaxCurrent() {
		return solarMaxCurrent;
	}
	public Long getSolarMaxPower() {
		return solarMaxPower;
	}
	public Double getSolarTotCharge() {
		return solarTotCharge;
	}
	public Long getSolarTotEnergy() {
		return solarTotEnergy;
	}

	/**
	 * Overwrites both totals from the record, including with null, so a record lacking a value
	 * clears what was stored. Energy is truncated toward zero: 123.9 Wh becomes 123.
	 */
	private void applySolarEnergy(AccumulatedData data) {
		if (data != null) {
			solarTotCharge = data.getSolarChargeAh();
			Double energy = data.getSolarEnergyWh();
			solarTotEnergy = (energy == null) ? null : energy.longValue();
		}
	}

	/**
	 * Takes only voltage and current. Solar voltage and charger status keep their previous values,
	 * unlike in applyStatusRecord.
	 */
	private void applyBatteryVoltage(ActualBatteryState state) {
		if (state != null) {
			batteryActVoltage = state.getBatteryVoltage();
			solarActCurrent = state.getSolarCurrent();
		}
	}

	private void applyStatusRecord(SerialBatteryStatus status) {
		if (status != null) {
			batteryActVoltage = status.getBatteryVoltage();
			solarActCurrent = status.getSolarCurrent();
			solarActVoltage = status.getSolarVoltage();
			solarChargerStatus = status.getSolarChargerStatus();
		}
	}

	private void applyChargerStatus(StatusPacket status) {
		if (status != null) {
			solarChargerStatus = status.getSolarChargerStatus();
		}
	}

	/**
	 * Only a packet of exactly four bytes yields an id. It is read as a big-endian int, so the id
	 * is the last byte, packet[3], and a code with no match gives UNKNOWN. Other lengths give
	 * null. A null packet also gives null, with the exception logged.
	 */
	public static InfoId parseInfoId(byte[] packet) {
		try {
			if (packet.length == 4) {
				return InfoId.fromCode(ByteBuffer.wrap(packet).getInt() & 0xff);
			}
		} catch (Exception e) {
			SolarLog.logError("NotifyBB", e);
		}
		return null;
	}

	/**
	 * Needs more than four bytes, the complement of the short notification path in update. The
	 * type comes from the byte at the start of the buffer.
	 */
	public static LogType parseFrame(byte[] buffer) {
		try {
			if (buffer.length > 4) {
				return LogType.fromCode(ByteReader.readUint8(ByteBuffer.wrap(buffer)));
			}
		} catch (Exception e) {
			SolarLog.logError("NotifyBB", e);
		}
		return null;
	}

	/**
	 * The first matching type wins. A null record or any other type leaves the object unchanged.
	 */
	public void applyRecord(ProtocolRecord record) {
		if (record instanceof AccumulatedData) {
			applySolarEnergy((AccumulatedData) record);
		} else if (record instanceof ActualBatteryState) {
			applyBatteryVoltage((ActualBatteryState) record);
		} else if (record instanceof SerialBatteryStatus) {
			applyStatusRecord((SerialBatteryStatus) record);
		} else if (record instanceof StatusPacket) {
			applyChargerStatus((StatusPacket) record);
		}
	}

	public void setActTemperature(Double actTemperature) {
		this.actTemperature = actTemperature;
	}
	public void setBatteryActCharge(Double batteryActCharge) {
		this.batteryActCharge = batteryActCharge;
	}
	public void setBatteryActCurrent(Double batteryActCurrent) {
		this.batteryActCurrent = batteryActCurrent;
	}
	public void setBatteryActSoc(Double batteryActSoc) {
		this.batteryActSoc = batteryActSoc;
	}
	public void setBatteryActVoltage(Double batteryActVoltage) {
		this.batteryActVoltage = batteryActVoltage;
	}
	public void setBatteryMaxCharge(Double batteryMaxCharge) {
		this.batteryMaxCharge = batteryMaxCharge;
	}
	public void setBatteryMaxCurrent(Double batteryMaxCurrent) {
		this.batteryMaxCurrent = batteryMaxCurrent;
	}
	public void setBatteryMaxVoltage(Double batteryMaxVoltage) {
		this.batteryMaxVoltage = batteryMaxVoltage;
	}
	public void setBatteryMinCharge(Double batteryMinCharge) {
		this.batteryMinCharge = batteryMinCharge;
	}
	public void setBatteryMinCurrent(Double batteryMinCurrent) {
		this.batteryMinCurrent = batteryMinCurrent;
	}
	public void setBatteryMinVoltage(Double batteryMinVoltage) {
		this.batteryMinVoltage = batteryMinVoltage;
	}
	public void setBatteryTotCharge(Double batteryTotCharge) {
		this.batteryTotCharge = batteryTotCharge;
	}
	public void setBatteryTotDisCharge(Double batteryTotDisCharge) {
		this.batteryTotDisCharge = batteryTotDisCharge;
	}
	public void setBatteryTotExtCharge(Double batteryTotExtCharge) {
		this.batteryTotExtCharge = batteryTotExtCharge;
	}
	public void setBoosterInpVoltage(Double boosterInpVoltage) {
		this.boosterInpVoltage = boosterInpVoltage;
	}
	public void setBoosterOutCurrent(Double boosterOutCurrent) {
		this.boosterOutCurrent = boosterOutCurrent;
	}
	public void setBoosterOutVoltage(Double boosterOutVoltage) {
		this.boosterOutVoltage = boosterOutVoltage;
	}
	public void setBoosterStatus(Integer boosterStatus) {
		this.boosterStatus = boosterStatus;
	}
	public void setBoosterTotCharge(Double boosterTotCharge) {
		this.boosterTotCharge = boosterTotCharge;
	}
	public void setMaxTemperature(Double maxTemperature) {
		this.maxTemperature = maxTemperature;
	}
	public void setMinTemperature(Double minTemperature) {
		this.minTemperature = minTemperature;
	}
	public void setRelaisStatus(Integer relaisStatus) {
		this.relaisStatus = relaisStatus;
	}
	public void setSolarActCurrent(Double solarActCurrent) {
		this.solarActCurrent = solarActCurrent;
	}
	public void setSolarActPower(Double solarActPower) {
		this.solarActPower = solarActPower;
	}
	public void setSolarActVoltage(Double solarActVoltage) {
		this.solarActVoltage = solarActVoltage;
	}
	public void setSolarChargerStatus(Integer solarChargerStatus) {
		this.solarChargerStatus = solarChargerStatus;
	}
	public void setSolarMaxCurrent(Double solarMaxCurrent) {
		this.solarMaxCurrent = solarMaxCurrent;
	}
	public void setSolarMaxPower(Long solarMaxPower) {
		this.solarMaxPower = solarMaxPower;
	}
	public void setSolarTotCharge(Double solarTotCharge) {
		this.solarTotCharge = solarTotCharge;
	}
	public void setSolarTotEnergy(Long solarTotEnergy) {
		this.solarTotEnergy = solarTotEnergy;
	}

	/**
	 * A shallow copy is enough here: every field is an immutable wrapper or a primitive byte, so
	 * the copy shares no mutable state. The catch cannot fire because the class implements
	 * Cloneable.
	 */
	@Override
	public DeviceStatus clone() {
		try {
			return (DeviceStatus) super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}
	/**
	 * Returns the actual temperature in °C.
	 */
	public Double getActTemperature() {
		return actTemperature;
	}

	/** Battery actual current [A] */
	public Double getBatteryActCurrent() {
		return batteryActCurrent;
	}

	/** Battery actual charge [Ah] */
	public Double getBatteryActCharge() {
		return batteryActCharge;
	}

	/** Battery actual soc [%] */
	public Double getBatteryActSoc() {
		return batteryActSoc;
	}

	/** Battery actual voltage [V] */
	public Double getBatteryActVoltage() {
		return batteryActVoltage;
	}

	/** Battery maximum charge [Ah] */
	public Double getBatteryMaxCharge() {
		return batteryMaxCharge;
	}

	/** Battery maximum current [A] */
	public Double getBatteryMaxCurrent() {
		return batteryMaxCurrent;
	}

	/** Battery maximum voltage [V] */
	public Double getBatteryMaxVoltage() {
		return batteryMaxVoltage;
	}

	/** Battery minimum charge [Ah] */
	public Double getBatteryMinCharge() {
		return batteryMinCharge;
	}

	/** Battery minimum current [A] */
	public Double getBatteryMinCurrent() {
		return batteryMinCurrent;
	}

	/** Battery minimum voltage [V] */
	public Double getBatteryMinVoltage() {
		return batteryMinVoltage;
	}

	public Double getBatteryTotCharge() {
		return batteryTotCharge;
	}
	/**Total battery depletion [Ah] */
	public Double getBatteryTotDisCharge() {
		return batteryTotDisCharge;
	}
	/** Total external battery charge [Ah] */
	public Double getBatteryTotExtCharge() {
		return batteryTotExtCharge;
	}
	/** booster actual input voltage [V] */
	public Double getBoosterInpVoltage() {
		return boosterInpVoltage;
	}
	/** booster actual output current [A] */
	public Double getBoosterOutCurrent() {
		return boosterOutCurrent;
	}
	/** booster actual output voltage [V] */
	public Double getBoosterOutVoltage() {
		return boosterOutVoltage;
	}
	/** booster status */
	public Integer getBoosterStatus() {
		return boosterStatus;
	}
	/** booster total charge [Ah] */
	public Double getBoosterTotCharge() {
		return boosterTotCharge;
	}

	/** Record number within the intra-day log */
	public byte getIntraDayLog() {
		return intraDayLog;
	}

	/** Maximum temperature [°C] */
	public Double getMaxTemperature() {
		return maxTemperature;
	}

	/** Minimum temperature [°C] */
	public Double getMinTemperature() {
		return minTemperature;
	}
	/**
	 * Builds a new object on each call. The result is null until relay bits are stored, which
	 * happens through setRelaisStatus or in update only for data id 1 with a payload of at least
	 * 12.
	 */
	public RelayStatus getRelaisStatus() {
		if (relaisStatus == null) {
			return null;
		}
		return new RelayStatus(relaisStatus);
	}
	/**
	 * Updates the fields of this object from the value of a notification.
	 */
	public void update(byte[] notificationValue) {

		// Any exception, including one from a null or too-short array, is caught and logged, never
		// thrown. Fields are assigned as they are read, so a failure part way through leaves the
		// earlier fields updated and the rest unchanged.
		try {
			ByteBuffer bb = ByteBuffer.wrap(notificationValue);
			// Four bytes or fewer, including an empty array, take the short path. Longer arrays
			// are framed by a data id and a payload length.
			if (notificationValue.length <= 4) {
				// Short notification: the low byte is the info id, the remaining bits are the value
				long rawValue = ByteReader.readInt32(bb);
				long value = (rawValue >> 8);
				// fromCode never returns null, so the switch cannot throw. An unmatched byte maps
				// to UNKNOWN and falls to default, changing nothing. For a read value of
				// 0x00036B02 the id is 2 and the value 0x036B = 875, giving a SoC of 87.5 %.
				InfoId infoId = InfoId.fromCode((int) (0xFF & rawValue));
				switch (infoId) {
				case BatteryActCurrent:
					batteryActCurrent = ByteReader.ratio(value, 1000);
					break;
				case BatteryActCharge:
					batteryActCharge = ByteReader.ratio(value, 1000);
					break;
				case BatteryActSoc:
					batteryActSoc = (double) value / 10.0;
					break;
				case BatteryMaxCurrent:
					batteryMaxCurrent = ByteReader.ratio(value, 10);
					break;
				case BatteryMinCurrent:
					batteryMinCurrent = ByteReader.ratio(value, -10);
					break;
				case BatteryMaxCharge:
					batteryMaxCharge = ByteReader.ratio(value, 10);
					break;
				case BatteryMinCharge:
					batteryMinCharge = ByteReader.ratio(value, 10);
					break;
				case BatteryMaxVoltage:
					batteryMaxVoltage = ByteReader.ratio(value, 1000);
					break;
				case BatteryMinVoltage:
					batteryMinVoltage = ByteReader.ratio(value, 1000);
					break;
				case SolarMaxCurrent:
					solarMaxCurrent = ByteReader.ratio(value, 1000);
					break;
				case SolarMaxPower:
					solarMaxPower = value;
					break;
				case ActTemperature:
					// Temperatures carry an offset of 32768 in hundredths of a degree: 34768 gives
					// 20.00 °C and 30768 gives -20.00 °C.
					actTemperature = (value - 32768L) / 100.0;
					break;
				case MinTemperature:
					minTemperature = (value - 32768L) / 100.0;
					break;
				case MaxTemperature:
					maxTemperature = (value - 32768L) / 100.0;
					break;
				case BatteryTotCharge:
					batteryTotCharge = ByteReader.ratio(value, 1000);
					break;
				case BatteryTotDisCharge:
					batteryTotDisCharge = ByteReader.ratio(value, 1000);
					break;
				case BatteryTotExtCharge:
					batteryTotExtCharge = ByteReader.ratio(value, 1000);
					break;
				case BatteryActVoltage:
					batteryActVoltage = ByteReader.ratio(value, 1000);
					break;
				case SolarActCurrent:
					solarActCurrent = ByteReader.ratio(value, 1000);
					break;
				case SolarTotCharge:
					solarTotCharge = ByteReader.ratio(value, 1000);
					break;
				case SolarTotEnergy:
					solarTotEnergy = value;
					break;
				case SolarChargerStatus:
					solarChargerStatus = (int) value;
					break;
				case SolarActVoltage:
					solarActVoltage = ByteReader.ratio(value, 1000);
					break;
				case IntraDayLog:
					// The cast keeps only the low eight bits of the value.
					intraDayLog = (byte) value;
					break;
				default:
					break;
				}
				return;
			}
			// Long notification: data id and payload length, followed by the payload
			int dataId = ByteReader.readUint8(bb);

			int payloadLength = ByteReader.readUint8(bb);
			// Ids without a case leave every field unchanged. The payload length only decides
			// whether optional trailing fields are read.
			switch (dataId) {
			case 0:
				batteryActVoltage = ByteReader.readUint16DivInt(bb, 1000);
				solarActCurrent = ByteReader.readUint16DivInt(bb, 1000);
				batteryActCurrent = ByteReader.readInt24Div(bb, 1000);
				// With a payload of 7 or less, freeHeap is not read and keeps its previous value.
				if (payloadLength > 7) {
					freeHeap = ByteReader.readUint16Integer(bb);
				}
				break;
			case 1:
				solarMaxCurrent = ByteReader.readUint16DivInt(bb, 1000);
				solarMaxPower = ByteReader.readUint16Long(bb);
				solarTotCharge = ByteReader.readUint16DivInt(bb, 100);
				solarTotEnergy = ByteReader.readUint16Long(bb);
				solarChargerStatus = ByteReader.readUint8Integer(bb);
				// Trailing fields arrive in order: solar voltage from 11 bytes on, the relay byte
				// from 12 on. A relay status is therefore never read without a solar voltage, and
				// shorter payloads keep the previous values.
				if (payloadLength >= 11) {
					solarActVoltage = ByteReader.readUint16DivInt(bb, 100);
					if (payloadLength >= 12) {
						relaisStatus = ByteReader.readUint8Integer(bb);
					}
				}
				break;
			case 2:
				batteryActCharge = ByteReader.readUint16DivInt(bb, 100);
				batteryActSoc = ByteReader.readUint16DivInt(bb, 10);
				batteryMaxCurrent = ByteReader.readUint16DivInt(bb, 10);
				batteryMinCurrent = ByteReader.readUint16DivInt(bb, -10);
				batteryMaxCharge = ByteReader.readUint16DivInt(bb, 10);
				batteryMinCharge = ByteReader.readUint16DivInt(bb, 10);
				batteryMaxVoltage = ByteReader.readUint16DivInt(bb, 1000);
				batteryMinVoltage = ByteReader.readUint16DivInt(bb, 1000);
				break;
			case 3:
				// Same offset as the short path, applied to unsigned 16-bit reads: 34768 gives
				// 20.00 °C.
				actTemperature = (ByteReader.readUint16(bb) - 32768) / 100.0;
				minTemperature = (ByteReader.readUint16(bb) - 32768) / 100.0;
				maxTemperature = (ByteReader.readUint16(bb) - 32768) / 100.0;
				// The 24-bit total is multiplied by 256 and divided by 1.8E06: a raw 70313 gives
				// 70313 × 256 = 18,000,128, about 10.0 Ah.
				batteryTotCharge = (ByteReader.readUint24(bb) * 256L) / 1.8E06;
				batteryTotDisCharge = (ByteReader.readUint24(bb) * 256L) / 1.8E06;
				batteryTotExtCharge = (ByteReader.readUint24(bb) * 256L) / 1.8E06;
				break;
			// Id 5 falls through into 4. The layouts differ only in the leading record-number byte
			// that id 4 carries.
			case 5:
			case 4:
				if (dataId == 4) {
					intraDayLog = bb.get();
				}
				boosterOutVoltage = ByteReader.readUint16DivInt(bb, 100);
				boosterInpVoltage = ByteReader.readUint16DivInt(bb, 100);
				// A payload of four or less (five with id 4's record byte) carries only the two
				// voltages. The other booster fields are then zeroed rather than left at earlier values.
				if (payloadLength > (dataId == 4 ? 5 : 4)) {
					boosterOutCurrent = ByteReader.readInt16Div(bb, 10);
					boosterStatus = ByteReader.readUint8Integer(bb);
					// Divided by 18000.0 instead of 1.8E06: a raw 703 gives 703 × 256 = 179,968,
					// about 10.0 Ah.
					boosterTotCharge = (ByteReader.readUint24(bb) * 256L) / 18000.0;
				} else {
					boosterOutCurrent = 0.0;
					boosterStatus = 0;
					boosterTotCharge = 0.0;
				}
				break;

			}
		} catch (IndexOutOfBoundsException iex) {
			FileLogger.warningFormat("NotifyBB", "update() - Index too large: " + iex);
		} catch (Exception ex) {
			SolarLog.logError("NotifyBB", ex);
		}
	}
	/**
	 * Returns a textual representation of all fields.
	 */
	@Override
	public String toString() {
		return String.format(
				"NotifyBB [aBatteryActCurrentA=%s, aBatteryActChargeAh=%s, aBatteryActSocPercent=%s, "
						+ "aBatteryMaxCurrentA=%s, aBatteryMinCurrentA=%s, aBatteryMaxChargeAh=%s, "
						+ "aBatteryMinChargeAh=%s, aBatteryMaxVoltageV=%s, aBatteryMinVoltageV=%s, "
						+ "aSolarMaxCurrentA=%s, aSolarMaxPowerW=%s, aActTemperatureC=%s, "
						+ "aMinTemperatureC=%s, aMaxTemperatureC=%s, aBatteryTotChargeAh=%s, aBatteryTotDisChargeAh=%s, "
						+ "aBatteryTotExtChargeAh=%s, aBatteryActVoltageV=%s, aSolarActCurrentA=%s, "
						+ "aSolarActPowerW=%s, aSolarTotChargeAh=%s, aSolarTotEnergyWh=%s, aSolarActVoltageV=%s, "
						+ "aIntraDayLogRecordNumber=%s, aSolarChargerStatus=%s, "
						+ "aBoosterActOutVoltageV=%s, aBoosterActInpVoltageV=%s, "
						+ "aBoosterActOutCurrrentA=%s, aBoosterStatus=%s, aBoosterTotChargeAh=%s, aFreeHeap=%s, aRelaisStatus=%s]",

				batteryActCurrent, batteryActCharge, batteryActSoc, batteryMaxCurrent, batteryMinCurrent,
				batteryMaxCharge, batteryMinCharge, batteryMaxVoltage, batteryMinVoltage, solarMaxCurrent,
				solarMaxPower, actTemperature, minTemperature, maxTemperature, batteryTotCharge,batteryTotDisCharge, batteryTotExtCharge,
				batteryActVoltage, solarActCurrent, solarActPower, solarTotCharge,
				solarTotEnergy, solarActVoltage, intraDayLog, solarChargerStatus, boosterOutVoltage, boosterInpVoltage,
				boosterOutCurrent, boosterStatus, boosterTotCharge, freeHeap, relaisStatus);
	}
}
