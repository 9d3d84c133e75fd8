/*
 * Holds one daily history record. It is either decoded from a device payload by the
 * package-private byte constructor or built from integers in milli- and hundredth-units through
 * the chained public constructors. The decoder reads a fixed seven-field head, then adds more
 * fields as far as the payload length allows. It dates the entry by counting back from today by
 * maxDay minus dayCounter days. Getters expose each value in its natural unit, and many also as an
 * Integer scaled to thousandths or hundredths.
 */
package app.solar;

import static app.solar.ByteReader.*;

import app.logging.FileLogger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class HistoryEntry extends Entry {

    private static String tag = "HistoryEntry";
    private Date entryTime;
    private Integer solarChargeWh;
    private Integer maxSolarW;
    private Float minVoltageV;
    private Float maxVoltageV;
    private Short solarChargeMinutes;
    private Float maxBatteryCurrentA;
    private Float minBatteryCurrentA;
    private Short dayCounter;
    private Short maxDay;
    private Float socAh;
    private Float maxSocAh;
    private Float minSocAh;
    private Float totalChargeAh;
    private Float maxTemperatureC;
    private Float minTemperatureC;
    private Float externalChargeAh;
    private Float boosterChargeAh;
    private Float dischargeAh;
    /**
     * Starts at zero rather than null, so getSolarChargeMilliAh gives 0 when this field was never
     * read.
     */
    private Float solarChargeAh = 0f;

    /**
     * Every field stays null except solarChargeAh, which is zero.
     */
    public HistoryEntry() {
    }

    public Integer getMinSocMilliAh() {
        // Truncates after scaling, so 1.2345 gives 1234; a null value gives null.
        return ByteReader.toThousandths(minSocAh);
    }

    /**
     * Rounded to the nearest hundredth: 9.9 °C gives 990, not 989.
     */
    public Integer getMinTemperatureHundredths() {
        if (minTemperatureC == null)
            return null;
        // The product is formed in float and then rounded.
        Double d = (double) (100f * minTemperatureC);
        return (int) Math.round(d);
    }

    public Float getMinTemperatureC() {
        return minTemperatureC;
    }

    public Integer getMinVoltageMilliV() {
        return ByteReader.toThousandths(minVoltageV);
    }

    public Float getMinVoltageV() {
        return minVoltageV;
    }

    public Float getSocAh() {
        return socAh;
    }

    public Integer getSocMilliAh() {
        return ByteReader.toThousandths(socAh);
    }

    public Float getSolarChargeAh() {
        return solarChargeAh;
    }

    public Integer getSolarChargeMilliAh() {
        return ByteReader.toThousandths(solarChargeAh);
    }

    public Integer getSolarChargeWh() {
        return solarChargeWh;
    }

    public Float getTotalChargeAh() {
        return totalChargeAh;
    }

    public Integer getTotalChargeMilliAh() {
        return ByteReader.toThousandths(totalChargeAh);
    }

    public void setBoosterChargeAh(int i) {
        // Takes milliamp-hours: 2500 stores 2.5.
        this.boosterChargeAh = i / 1000f;
    }

    public void setDischargeAh(int i) {
        this.dischargeAh = i / 1000f;
    }

    public void setExternalChargeAh(int i) {
        this.externalChargeAh = i / 1000f;
    }

    public void setMaxTemperatureC(float f) {
        this.maxTemperatureC = f;
    }

    public void setMinTemperatureC(float f) {
        this.minTemperatureC = f;
    }

    public void setTotalChargeAh(int i) {
        this.totalChargeAh = i / 1000f;
    }

    public Float getBoosterChargeAh() {
        return boosterChargeAh;
    }

    public Integer getBoosterChargeMilliAh() {
        return ByteReader.toThousandths(boosterChargeAh);
    }

    public Float getSolarChargeHours() {
        if (solarChargeMinutes == null)
            return null;
        // Converts minutes to hours: 90 gives 1.5.
        return solarChargeMinutes.shortValue() / 60f;
    }

    public Short getSolarChargeMinutes() {
        return solarChargeMinutes;
    }

    public Float getComputedSocAh() {
        // Returns null if any of the four inputs is null. For a decoded entry, that happens when
        // the payload ends before the total charge field; entries from the public constructors hit
        // it unless the setters are called.
        if (dischargeAh == null || solarChargeAh == null || externalChargeAh == null || totalChargeAh == null)
            return null;

        float result = dischargeAh;
        // The result is the larger of solar plus discharge plus external minus total, and
        // discharge alone. Discharge 10, solar 5, external 2 and total 4 give 13.
        result = Math.max(solarChargeAh + result + externalChargeAh - totalChargeAh, dischargeAh);
        return result;

    }

    public Integer getComputedSocMilliAh() {
        return ByteReader.toThousandths(getComputedSocAh());
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public Float getDischargeAh() {
        return dischargeAh;
    }

    public Integer getDischargeMilliAh() {
        return ByteReader.toThousandths(dischargeAh);
    }

    public Float getExternalChargeAh() {
        return externalChargeAh;
    }

    public Integer getExternalChargeMilliAh() {
        return ByteReader.toThousandths(externalChargeAh);
    }

    public Float getMaxBatteryCurrent() {
        return maxBatteryCurrentA;
    }

    public Integer getMaxBatteryCurrentMilliA() {
        return ByteReader.toThousandths(maxBatteryCurrentA);
    }

    public Short getMaxDay() {
        return maxDay;
    }

    public Float getMaxSocAh() {
        return maxSocAh;
    }

    public Integer getMaxSocMilliAh() {
        return ByteReader.toThousandths(maxSocAh);
    }

    public Double getMaxSolarWScaled() {
        if (maxSolarW == null)
            return null;
        // Takes the value's low 16 bits as a signed short and divides by 13: 130 gives 10.0.
        return (maxSolarW.shortValue() / 13.0);
    }

    public Integer getMaxSolarWScaledMilli() {
        if (maxSolarW == null)
            return null;
        // Scales by 1000, then uses integer division by 13: 130 gives 10000 and 100 gives 7692.
        return (maxSolarW.intValue() * 1000) / 13;
    }

    public Integer getMaxSolarW() {
        return maxSolarW;
    }

    public Integer getMaxTemperatureHundredths() {
        if (maxTemperatureC == null)
            return null;
        Double d = (double) (100f * maxTemperatureC);
        return (int) Math.round(d);
    }

    public Float getMaxTemperatureC() {
        return maxTemperatureC;
    }

    public Integer getMaxVoltageMilliV() {
        return ByteReader.toThousandths(maxVoltageV);
    }

    public Float getMaxVoltageV() {
        return maxVoltageV;
    }

    public Float getMinBatteryCurrent() {
        return minBatteryCurrentA;
    }

    public Integer getMinBatteryCurrentMilliA() {
        return ByteReader.toThousandths(minBatteryCurrentA);
    }

    public Float getMinSocAh() {
        return minSocAh;
    }

    @Override
    public String toString() {
        return String.format("HistoryEntry [aEntryTime=%tF, aDayCounter=%s, aMaxDay=%s, aSolarChargeWh=%s, aMaxSolarW=%s, aMinVoltageV=%s, aMaxVoltageV=%s, aSolarChargeMinutes=%s, aSolarChargeAh=%s, aSocAh=%s, aMaxBatteryCurrentA=%s, aMinBatteryCurrentA=%s, aMaxSocAh=%s, aMinSocAh=%s, aMaxTemperatureC=%s, aMinTemperatureC=%s, aExternalChargeAh=%s, aDischargeAh=%s, aTotalChargeAh=%s, aBoosterChargeAh=%s]",
                entryTime, dayCounter, maxDay, solarChargeWh, maxSolarW, minVoltageV, maxVoltageV, solarChargeMinutes,
                solarChargeAh, socAh, maxBatteryCurrentA, minBatteryCurrentA, maxSocAh, minSocAh, maxTemperatureC,
                minTemperatureC, externalChargeAh, dischargeAh, totalChargeAh, boosterChargeAh);
    }

    private Float readTemperature(ByteBuffer reader) {
        // Raw values carry an offset of 32768 and are in hundredths: 34768 gives 20.0 and 30768
        // gives -20.0.
        return (readUint16(reader) - 32768) / 100f;
    }

    HistoryEntry(byte[] bytes) {
        try {
            if (FileLogger.isVerboseEnabled())
                SolarLog.logBytes(tag, bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // The head is big-endian pairs. Solar energy (0–1) and peak power (2–3) are divided by
            // 0.95 and truncated, so raw 95 gives 100. Voltages at 4–5 and 6–7 are in thousandths,
            // and charge minutes, day counter and max day fill 8–13.
            solarChargeWh = readUint16ToInt(buffer, 0.95f);
            maxSolarW = readUint16ToInt(buffer, 0.95f);
            minVoltageV = readUint16DivFloat(buffer, 1000);
            maxVoltageV = readUint16DivFloat(buffer, 1000);
            solarChargeMinutes = readUint16Short(buffer);
            dayCounter = readUint16Short(buffer);
            maxDay = readUint16Short(buffer);
            // Max day is read as a short, so raw values above 32767 come out negative and are
            // negated here: 65535 reads as -1 and becomes 1.
            if (maxDay < 0) {
                FileLogger.warningFormat("HistoryEntry", "MaxDay is less than 0, using absolute value of " + maxDay);
                maxDay = (short) (maxDay * -1);
            }

            // If the entry is too short, just don't do the rest
            try {
                int len = bytes.length;
                // Each length check gates the next field. Solar charge is at 14–15 and five
                // tenth-scaled values at 16–25. Then come temperatures at 26–27 and 28–29,
                // external and discharge charge at 30–33 and total charge at 34–35. Byte 36, the
                // marker EntryParser inspects, is skipped, and booster charge is at 37–38.
                if (len > 14) {
                    this.solarChargeAh = readUint16DivFloat(buffer, 10);
                    if (len > 16) {
                        // default temperatures
                        this.maxTemperatureC = 20f;
                        this.minTemperatureC = 20f;
                        this.socAh = readUint16DivFloat(buffer, 10);
                        this.maxBatteryCurrentA = readUint16DivFloat(buffer, 10);
                        // The negative divisor makes the unsigned raw value negative: raw 50 gives
                        // -5.0.
                        this.minBatteryCurrentA = readUint16DivFloat(buffer, -10);
                        this.maxSocAh = readUint16DivFloat(buffer, 10);
                        this.minSocAh = readUint16DivFloat(buffer, 10);
                        if (len > 26) {
                            this.maxTemperatureC = readTemperature(buffer);
                            // Until a separate minimum is read, the minimum copies the maximum.
                            this.minTemperatureC = maxTemperatureC;
                            if (len > 28) {
                                this.minTemperatureC = readTemperature(buffer);
                                if (len > 30) {
                                    externalChargeAh = readUint16DivFloat(buffer, 10);
                                    dischargeAh = readUint16DivFloat(buffer, 10);
                                    if (len > 34) {
                                        totalChargeAh = readUint16DivFloat(buffer, 10);
                                        if (len > 36) {
                                            buffer.get(); // skipped byte
                                            if (len > 37)
                                                boosterChargeAh = readUint16DivFloat(buffer, 10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (BufferUnderflowException e) {
                // Reached when a length check lets a read start but the bytes run out, such as a
                // 15-byte payload that has only one byte of solar charge. Fields read so far are
                // kept, and the entry is still dated below.
                FileLogger.warningFormat(tag, "BufferUnderflowException");
                SolarLog.logBytes(tag, bytes);
                SolarLog.logText(tag, toString());
            }

            // The offset is dayCounter minus maxDay: max day 10 and day counter 7 date the entry
            // three days back. A positive offset is logged as illegal but still applied.
            int offset = (maxDay - dayCounter) * -1;
            if (offset > 0)
                FileLogger.warningFormat(tag,
                        String.format("HistoryEntry() - illegal days. Max day=%d, Day counter=%d", maxDay, dayCounter));
            Calendar c = Calendar.getInstance();
            // Only the date moves; the entry keeps the current time of day.
            c.add(Calendar.DATE, offset);
            entryTime = c.getTime();
            if (FileLogger.isVerboseEnabled())
                SolarLog.logText(tag, toString());
        } catch (Exception e) {
            // If the head fails to decode, control jumps here and entryTime stays null.
            SolarLog.logError(tag, e);
        }
    }

    public HistoryEntry(Date date, int solarChargeWh, int maxSolarW, int minVoltMilliV, int maxVoltMilliV,
            short solarChargeMinutes) {
        // Values arrive in milli-units and are stored as decimals, so 12500 stores 12.5. Fields
        // not passed in stay null, and solarChargeAh keeps its zero default.
        this.entryTime = date;
        this.solarChargeWh = solarChargeWh;
        this.maxSolarW = maxSolarW;
        this.minVoltageV = minVoltMilliV / 1000f;
        this.maxVoltageV = maxVoltMilliV / 1000f;
        this.solarChargeMinutes = solarChargeMinutes;
    }

    public HistoryEntry(Date date, int solarChargeWh, int maxSolarW, int minVoltageMilliV, int maxVoltageMilliV,
            short solarChargeMinutes, int solarChargeMilliAh) {
        this(date, solarChargeWh, maxSolarW, minVoltageMilliV, maxVoltageMilliV, solarChargeMinutes);
        // Solar charge arrives in milliamp-hours: 3200 stores 3.2.
        this.solarChargeAh = solarChargeMilliAh / 1000f;
    }

    public HistoryEntry(Date date, int solarChargeWh, int maxSolarW, int minVoltMilliV, int maxVoltMilliV,
            short solarChargeMinutes, int solarChargeMilliAh, int socMilliAh, int maxBatteryCurrentMilliA,
            int minBatteryCurrentMilliA, int maxSocMilliAh, int minSocMilliAh) {
        this(date, solarChargeWh, maxSolarW, minVoltMilliV, maxVoltMilliV, solarChargeMinutes, solarChargeMilliAh);

        // The cast to float before dividing keeps the fraction: 1500 gives 1.5 where int division
        // would give 1.
        this.socAh = (float) socMilliAh / 1000;
        this.maxBatteryCurrentA = (float) maxBatteryCurrentMilliA / 1000;
        this.minBatteryCurrentA = (float) minBatteryCurrentMilliA / 1000;
        this.maxSocAh = (float) maxSocMilliAh / 1000;
        this.minSocAh = (float) minSocMilliAh / 1000;
    }

    public HistoryEntry(Date aDate, int solarChargeWh, int maxSolarW, int minVoltageMilliV, int maxVoltageMilliV,
            short solarChargeMinutes, int solarChargeMilliAh, int socMilliAh, int maxBatteryCurrentMilliA,
            int minBatteryCurrentMilliA, int maxSocMilliAh, int minSocMilliAh, int maxTemperatureHundredths,
            int minTemperatureHundredths) {
        this(aDate, solarChargeWh, maxSolarW, minVoltageMilliV, maxVoltageMilliV, solarChargeMinutes, solarChargeMilliAh,
                socMilliAh, maxBatteryCurrentMilliA, minBatteryCurrentMilliA, maxSocMilliAh, minSocMilliAh);
        // Temperatures arrive in hundredths: 2150 gives 21.5.
        this.maxTemperatureC = (float) maxTemperatureHundredths / 100;
        this.minTemperatureC = (float) minTemperatureHundredths / 100;
    }
}
