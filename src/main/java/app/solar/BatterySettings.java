package app.solar;

import app.logging.FileLogger;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Battery Tail Current, Voltage/Charge Time, Battery Type, Current Shunt size, etc: <br>
 * <br>
 * Byte 0,1 = Bit 0-14 = (uint16) <aC20CapacityAh>; Bit 15 = <aInvertCurrent><br>
 * Byte 2 = (uint8 *0.1) <aTailCurrentPercent%><br>
 * Byte 3,4 = Bit 0-14 = (uint16) <aChargedVoltageMilliV>; Bit 15 = <aLithium><br>
 * Byte 5 = (uint8) <aChargedTimeMinutes><br>
 * Byte 6 = (uint8 *.01 + 1) <aPeukertCoefficient><br>
 * Byte 7 = (uint8) <aChargeEfficiencyPercent%><br>
 * Byte 8,9 = (uint16) <aCurrentThresholdMilliA> (Current Shunt Size)<br>
 * Byte 10 = <aOffsetCurrentMilliA><br>
 * Byte 11 = <aGainCurrentPercent%><br>
 * Byte 12 = <aGainVoltagePercent%><br>
 */
public class BatterySettings implements Serializable
{
	private static String TAG = "SettingsBB";

	/** Battery actual capacity in Ampere hours */
	private Integer c20CapacityAh;
	/** If firmware is configured to output battery current polarity negated */
	private boolean invertCurrent;
	/** Percent of C/20 for detecting charge complete */
	private Float tailCurrentPercent;
	/** Charged Voltage in milli Volts */
	private Integer chargedVoltageMilliV;
	/** If battery type is lithium */
	private boolean lithium;
	/** Minutes to spend in charged voltage */
	private Integer chargedTimeMinutes;
	/** Peukert exponent coefficient x.xx */
	private Float peukertCoefficient;
	/** Charge Efficiency in Percent */
	private Integer chargeEfficiencyPercent;
	/** Current Shunt size in milliAmps */
	private Integer currentThresholdMilliA;
	/** Amount to add to current sensor reading to zero it */
	private Integer currentOffsetTrim;
	/** Amount to scale current sensor (in percent) */
	private Integer currentGainTrim;
	/** Amount to scale voltage sensor (in percent) */
	private Integer voltageGainTrim;

	/** Configuration info (Prevent sending in old format plist packets => =null) */
	private Integer configInfo;
	/** Temperature Offset trim (Prevent sending in old format plist packets => =null) */
	private Integer temperatureOffsetTrim;
	/** Additional Solar selected in PLIST bitflag (Prevent sending in old format plist packets => =null) */
	private Boolean addSolar;
	/** Advertizing switch info in PList bitflag (Prevent sending in old format plist packets => =null) */
	private Boolean advertizingSwitch;
	/** Amount to scale starter voltage (in percent) (Prevent sending in old format plist packets => =null) */
	private Integer starterVoltageGainTrim;
	/** Prefer analog starter voltage as measured by BM instead of hardware (Prevent sending in old format plist packets => =null) */
	private Boolean preferAnalogStarterVoltage;
	/** Is the App being used with TrueRMS Battery Monitor firmware (Prevent sending in old format plist packets => =null) */
	private Boolean trueRMS;
	/** Voltage Relay settings (Prevent sending in old format plist packets => =null) */
	private RelaySettings relaySettings;

	/** C20 Capacity Ampere Hour value */
	public Integer getC20CapacityAh()
	{
		return this.c20CapacityAh;
	}

	/** True if the battery current polarity is inverted */
	public boolean isInvertCurrent()
	{
		return this.invertCurrent;
	}

	/** At what percent of capacity shall charge be considered complete (eg: 3.0%) */
	public Float getTailCurrentPercent()
	{
		return this.tailCurrentPercent;
	}

	/** Voltage achieved before the charge time count starts (given in mV) */
	public Integer getChargedVoltageMilliV()
	{
		return this.chargedVoltageMilliV;
	}

	/** True if battery type is lithium */
	public boolean isLithium()
	{
		return this.lithium;
	}

	/** Amount of time in Volts above a certain value, before able to consider charge complete */
	public Integer getChargedTimeMinutes()
	{
		return this.chargedTimeMinutes;
	}

	/** Peukert coefficient... the part between 1.0 and 2.0 - which represents rate-capacity data */
	public Float getPeukertCoefficient()
	{
		return this.peukertCoefficient;
	}

	/** Ampere-hours (in percent) required to replace what was used in a previous cycle */
	public Integer getChargeEfficiencyPercent()
	{
		return this.chargeEfficiencyPercent;
	}

	/** Maximum reading of Current/Shunt in milliamperes */
	public Integer getCurrentThresholdMilliA()
	{
		return this.currentThresholdMilliA;
	}

	/** Amount to add to current reading to make the zero align properly */
	public Integer getCurrentOffsetTrim()
	{
		return this.currentOffsetTrim;
	}

	/** Amount to scale the current sensor reading (Percent) */
	public Integer getCurrentGainTrim()
	{
		return this.currentGainTrim;
	}

	/** Amount to scale the battery voltage reading (Percent) */
	public Integer getVoltageGainTrim()
	{
		return this.voltageGainTrim;
	}

	/**
	 * Leaves all optional fields null, so serialize() writes only the 13 base bytes.
	 */
	public BatterySettings(Integer c20CapacityAh, boolean invertCurrent, Float tailCurrentPercent, Integer chargedVoltageMilliV, boolean lithium, Integer chargedTimeMinutes,
		Float peukertCoefficient, Integer chargeEfficiencyPercent, Integer currentThresholdMilliA, Integer offsetCurrentMilliA, Integer gainCurrentPercent, Integer gainVoltagePercent)
	{
		this.c20CapacityAh = c20CapacityAh;
		this.invertCurrent = invertCurrent;
		this.tailCurrentPercent = tailCurrentPercent;
		this.chargedVoltageMilliV = chargedVoltageMilliV;
		this.lithium = lithium;
		this.chargedTimeMinutes = chargedTimeMinutes;
		this.peukertCoefficient = peukertCoefficient;
		this.chargeEfficiencyPercent = chargeEfficiencyPercent;
		this.currentThresholdMilliA = currentThresholdMilliA;
		this.currentOffsetTrim = offsetCurrentMilliA;
		this.currentGainTrim = gainCurrentPercent;
		this.voltageGainTrim = gainVoltagePercent;
	}

	/**
	 * configInfo, starterVoltageGainTrim, preferAnalogStarterVoltage, trueRMS and relaySettings
	 * stay null.
	 */
	public BatterySettings(Integer c20CapacityAh, boolean invertCurrent, Float tailCurrentPercent, Integer chargedVoltageMilliV, boolean lithium, Integer chargedTimeMinutes,
		Float peukertCoefficient, Integer chargeEfficiencyPercent, Integer currentThresholdMilliA, Integer offsetCurrentMilliA, Integer gainCurrentPercent, Integer gainVoltagePercent,
		Integer temperatureOffsetMilliC, Boolean addSolar, Boolean advertizingSwitch)
	{
		this(c20CapacityAh, invertCurrent, tailCurrentPercent, chargedVoltageMilliV, lithium, chargedTimeMinutes, peukertCoefficient, chargeEfficiencyPercent, currentThresholdMilliA,
			offsetCurrentMilliA, gainCurrentPercent, gainVoltagePercent);
		this.temperatureOffsetTrim = temperatureOffsetMilliC;
		this.addSolar = addSolar;
		this.advertizingSwitch = advertizingSwitch;
	}

	/** Firmware configuration settings */
	public Integer getConfigInfo()
	{
		return this.configInfo;
	}

	/** Temperature Offset trim for correcting errors from remote temperature sensor */
	public Integer getTemperatureOffsetTrim()
	{
		return this.temperatureOffsetTrim;
	}

	/** Whether this BM is communicating with another solar Monitor. */
	public Boolean getAddSolar()
	{
		return this.addSolar;
	}

	/** Whether this BM is advertizing it's positive terminal current detection switch */
	public Boolean getAdvertizingSwitch()
	{
		return this.advertizingSwitch;
	}

	/** Gain trim factor for analog starter voltage */
	public Integer getStarterVoltageGainTrim()
	{
		return this.starterVoltageGainTrim;
	}

	/** Prefer analog starter voltage as measured by BM instead of hardware */
	public Boolean getPreferAnalogStarterVoltage()
	{
		return this.preferAnalogStarterVoltage;
	}

	/** is firmware being used for TrueRMS? */
	public Boolean getTrueRMS()
	{
		return this.trueRMS;
	}

	/** setter of isTrueRMS */
	public void setTrueRMS(Boolean isTrueRMS)
	{
		this.trueRMS = isTrueRMS;
	}

	public RelaySettings getRelaySettings()
	{
		return this.relaySettings;
	}
	
	public void setRelaySettings(RelaySettings relaySettings)
	{
		this.relaySettings = relaySettings;
	}

	/** Constructor from received message bytes */
	public BatterySettings(byte[] bytes)
	{
		// A message shorter than 13 bytes makes a read throw; the catch logs it, fields read so
		// far keep their values and the rest stay null.
		try {
			if (FileLogger.isVerboseEnabled()) {
				SolarLog.logBytes(TAG, bytes);
			}
			ByteBuffer buf = ByteBuffer.wrap(bytes);
			int x = ByteReader.readUint16(buf);
			// Bits 0-14 hold the capacity and bit 15 the inversion flag, e.g. 0x8064 gives 100 Ah,
			// inverted.
			this.c20CapacityAh = x & 0x7FFF;
			this.invertCurrent = (x & 0x8000) != 0;
			// uint8*10 tailPercent
			this.tailCurrentPercent = ByteReader.readUint8Div(buf, 10);
			x = ByteReader.readUint16(buf);
			// Same split as the capacity word: bits 0-14 millivolts, bit 15 the lithium flag.
			this.chargedVoltageMilliV = x & 0x7FFF;
			this.lithium = (x & 0x8000) != 0;
			// uint8 chargeTime
			this.chargedTimeMinutes = ByteReader.readUint8Integer(buf);
			// uint8/100+1 peukertExponent
			this.peukertCoefficient = 1f + ByteReader.readUint8(buf) / 100f;
			// uint8 efficiency
			this.chargeEfficiencyPercent = ByteReader.readUint8Integer(buf);
			// uint16 thresholdA
			this.currentThresholdMilliA = ByteReader.readUint16Integer(buf);
			// int8 offsetCurMilliAmp
			this.currentOffsetTrim = ByteReader.readUint8Integer(buf);
			// int8 gainCurrentPercent
			this.currentGainTrim = ByteReader.readUint8Integer(buf);
			// int8 gainVoltagePercent
			this.voltageGainTrim = ByteReader.readUint8Integer(buf);
			// Optional bytes are present only in longer messages: 13 configInfo, 14 temperature
			// offset, 15 flag bits, 16 starter gain, 17 onward relay settings. Absent ones stay
			// null, and serialize() then leaves them out.
			if (bytes.length > 13) {
				this.configInfo = ByteReader.readUint8Integer(buf);
				this.temperatureOffsetTrim = ByteReader.readUint8Integer(buf);
				if (bytes.length > 15) {
					int b = ByteReader.readUint8(buf);
					// Bits 0-3 match the 0x01-0x08 masks serialize() writes.
					this.addSolar = ByteReader.isBitSet(b, 0);
					this.advertizingSwitch = ByteReader.isBitSet(b, 1);
					this.preferAnalogStarterVoltage = ByteReader.isBitSet(b, 2);
					this.trueRMS = ByteReader.isBitSet(b, 3);
					if (bytes.length > 16) {
						// int8 gainStarterPercent
						this.starterVoltageGainTrim = ByteReader.readUint8Integer(buf);
						if (bytes.length > 17) {
							// add voltage relay settings
							this.relaySettings = new RelaySettings(buf);
						}
					}
				}
			}
			SolarLog.logText(TAG, this.toString());
			// Logs the re-encoded bytes so they can be compared with the received ones.
			SolarLog.logBytes(TAG, this.serialize());
		} catch (Exception e) {
			SolarLog.logError(TAG, e);
		}
	}

	/** Serialize to bytes */
	public byte[] serialize()
	{
		// 13 base bytes plus the optional ones. The optional bytes are positional and read back in
		// this order, so each is written while it or any later field is set: a null one as 0, a
		// null temperature offset as 127 (0.0 °C).
		boolean gain = this.starterVoltageGainTrim != null || this.relaySettings != null;
		boolean flags = gain || this.addSolar != null || this.advertizingSwitch != null || this.preferAnalogStarterVoltage != null || this.trueRMS != null;
		boolean temperature = flags || this.temperatureOffsetTrim != null;
		int w = 13;
		if (temperature || this.configInfo != null) {
			w++;
		}
		if (temperature) {
			w++;
		}
		if (flags) {
			w++;
		}
		if (gain) {
			w++;
		}
		byte[] bytes = new byte[w];

		ByteBuffer buf = ByteBuffer.allocate(bytes.length);
		// shortValue keeps the low 16 bits; a capacity above 0x7FFF would overlap the flag bit.
		// putShort writes big-endian.
		short x = this.c20CapacityAh.shortValue();
		if (this.invertCurrent) {
			x |= 0x8000;
		}
		buf.putShort(x);
		// uint8*10 tailPercent
		buf.put((byte)(this.tailCurrentPercent * 10));
		x = this.chargedVoltageMilliV.shortValue();
		if (this.lithium) {
			x |= 0x8000;
		}
		buf.putShort(x);
		// uint8 chargeTime
		buf.put(this.chargedTimeMinutes.byteValue());
		// uint8/100+1 peukertExponent
		buf.put((byte)Math.round((this.peukertCoefficient - 1) * 100));
		// uint8 efficiency
		buf.put(this.chargeEfficiencyPercent.byteValue());
		// uint16 thresholdA
		buf.putShort(this.currentThresholdMilliA.shortValue());
		// int8 offsetCurMilliAmp
		buf.put(this.currentOffsetTrim.byteValue());
		// int8 gainCurrentPercent
		buf.put(this.currentGainTrim.byteValue());
		// int8 gainVoltagePercent
		buf.put(this.voltageGainTrim.byteValue());
		if (temperature || this.configInfo != null) {
			buf.put(this.configInfo == null ? 0 : this.configInfo.byteValue());
		}
		if (temperature) {
			buf.put(this.temperatureOffsetTrim == null ? 127 : this.temperatureOffsetTrim.byteValue());
		}
		// A null flag is written as a clear bit.
		if (flags) {
			int b = 0;
			if (this.addSolar != null && this.addSolar.booleanValue()) {
				b |= 0x01;
			}
			if (this.advertizingSwitch != null && this.advertizingSwitch.booleanValue()) {
				b |= 0x02;
			}
			if (this.preferAnalogStarterVoltage != null && this.preferAnalogStarterVoltage.booleanValue()) {
				b |= 0x04;
			}
			if (this.trueRMS != null && this.trueRMS.booleanValue()) {
				b |= 0x08;
			}
			buf.put((byte)b);
		}
		if (gain) {
			// int8 gainStarterPercent
			buf.put(this.starterVoltageGainTrim == null ? 0 : this.starterVoltageGainTrim.byteValue());
		}
		// allocate() sized the buffer to exactly w bytes, so the backing array is the whole
		// message.
		byte[] buffer = buf.array();
		// add voltage relays
		if (relaySettings == null) {
			return buffer;
		}
		// Relay bytes go last, where the byte constructor hands the remaining buffer to
		// RelaySettings.
		byte[] relays = relaySettings.toBytes();
		byte[] combined = new byte[buffer.length + relays.length];
		System.arraycopy(buffer, 0, combined, 0, buffer.length);
		System.arraycopy(relays, 0, combined, buffer.length, relays.length);
		return combined;
	}

	/** Whether this BM is communicating with another solar Monitor. */
	public void setAddSolar(Boolean addSolar)
	{
		this.addSolar = addSolar;
	}

	/** Whether this BM is advertizing it's positive terminal current detection switch */
	public void setAdvertizingSwitch(Boolean advertizingSwitch)
	{
		this.advertizingSwitch = advertizingSwitch;
	}

	/** Firmware configuration settings */
	public void setConfigInfo(Integer configInfo)
	{
		this.configInfo = configInfo;
	}

	/** Temperature Offset trim for correcting errors from remote temperature sensor */
	public void setTemperatureOffsetTrim(Integer temperatureOffsetMilliC)
	{
		this.temperatureOffsetTrim = temperatureOffsetMilliC;
	}

	/** Gain trim factor for starter voltage */
	public void setStarterVoltageGainTrim(Integer gainStarterPercent)
	{
		this.starterVoltageGainTrim = gainStarterPercent;
	}

	/** Prefer analog starter voltage as measured by BM instead of hardware */
	public void setPreferAnalogStarterVoltage(Boolean preferAnalogStarterVoltage)
	{
		this.preferAnalogStarterVoltage = preferAnalogStarterVoltage;
	}


	@Override
	public String toString()
	{
		return String
			.format("SettingsBB [aC20CapacityAh=%s, aInvertCurrent=%s, aTailCurrentPercent=%s, aChargedVoltageMilliV=%s, aLithium=%s, aChargedTimeMinutes=%s, aPeukertCoefficient=%s, aChargeEfficiencyPercent=%s, aCurrentThresholdMilliA=%s, aCurrentOffsetTrim=%s, aCurrentGainTrim=%s, aVoltageGainTrim=%s, aConfigInfo=%s, aTemperatureOffsetTrim=%s, aAddSolar=%s, aAdvertizingSwitch=%s, aPreferAnalogStarterVoltage=%s, aTrueRMS=%s, aStarterVoltageGainTrim=%s, aRelaySettings=%s]",
				this.c20CapacityAh, this.invertCurrent, this.tailCurrentPercent, this.chargedVoltageMilliV, this.lithium, this.chargedTimeMinutes, this.peukertCoefficient,
				this.chargeEfficiencyPercent, this.currentThresholdMilliA, this.currentOffsetTrim, this.currentGainTrim, this.voltageGainTrim, this.configInfo,
				this.temperatureOffsetTrim, this.addSolar, this.advertizingSwitch, this.preferAnalogStarterVoltage, this.trueRMS, this.starterVoltageGainTrim, this.relaySettings);
	}
}
