/*
 * Stand-in for the battery monitor / solar charger hardware (part 2 of 2): turns the values a
 * test or the start class gives into the bytes the device sends, laid out as the app's parsers
 * read them (app.base.ScanRecord, app.solar.BroadcastData, HistoryEntry, DayEntry, DeviceStatus,
 * ActualBatteryState, AccumulatedData, SerialBatteryStatus, StatusPacket, TimeOfDay).
 */
package de.meltetor.bblib.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.logging.AppUtils;
import app.solar.HistoryEntry;
import app.solar.InfoId;

final class StandInRecords {

    private StandInRecords() {
    }

    /**
     * Raw advertising data: flags, the 128-bit service UUID (when given), the complete local
     * name and the manufacturer data (when given).
     */
    static byte[] advertising(UUID service, String name, byte[] manufacturerData) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(64 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        // Flags structure: length 2, type 0x01, value 0x06 (LE General Discoverable, BR/EDR not
        // supported). Every AD structure is a length byte that counts the type byte plus the data,
        // then the type byte, then the data. The 64 spare bytes cover the 3-byte flags block, the
        // 18-byte UUID block and the 2-byte name header. That leaves 41 bytes for the manufacturer
        // block, so more than 39 bytes of manufacturer data overflow the buffer.
        buffer.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        if (service != null) {
            // Type 0x07, the complete list of 128-bit service UUIDs. The length 17 covers the type
            // byte and the 16 UUID bytes.
            buffer.put((byte) 17).put((byte) 0x07);
            // The UUID goes out least significant byte first. With the little-endian buffer, the
            // low 64 bits are written before the high 64 bits.
            buffer.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        }
        // Type 0x09, the complete local name in UTF-8.
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        if (manufacturerData != null) {
            // Type 0xFF, manufacturer-specific data, appended exactly as given with nothing
            // inserted before it.
            buffer.put((byte) (manufacturerData.length + 1)).put((byte) 0xFF).put(manufacturerData);
        }
        // Only the bytes actually written are returned, not the whole allocation.
        byte[] result = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, result, 0, result.length);
        return result;
    }

    /**
     * Manufacturer data of 12 bytes, 14 with the battery current, 15 with the state of charge as
     * well (a current is then needed).
     */
    static byte[] broadcast(double batteryVoltage, double solarCurrent, double solarCharge, double solarEnergy,
                            Double batteryCurrent, Integer soc) {
        // The length picks the layout. SOC is written only when batteryCurrent is given, so a SOC
        // without a current is dropped and the 12-byte form results.
        int length = batteryCurrent == null ? 12 : soc == null ? 14 : 15;
        ByteBuffer buffer = ByteBuffer.allocate(length);
        // Big-endian, the ByteBuffer default. Voltage, solar current, charge and energy are in
        // thousandths: 12.5 V becomes 12500, 10.5 Ah becomes 10500, and the 4-byte energy field
        // holds 120 Wh as 120000.
        buffer.putShort((short) Math.round(batteryVoltage * 1000));
        buffer.putShort((short) Math.round(solarCurrent * 1000));
        buffer.putInt((int) Math.round(solarCharge * 1000));
        buffer.putInt((int) Math.round(solarEnergy * 1000));
        if (batteryCurrent != null) {
            // Signed current in units of 1/125 A. For -1.5 A, Math.round(-187.5) gives -187,
            // because Math.round rounds halves up.
            buffer.putShort((short) Math.round(batteryCurrent * 125));
            if (soc != null) {
                // SOC as one byte; values above 127 keep their low 8 bits.
                buffer.put(soc.byteValue());
            }
        }
        return buffer.array();
    }

    /**
     * Manufacturer data in the 7-byte layout: voltage, an unused field, battery current, SOC.
     */
    static byte[] shortBroadcast(double batteryVoltage, double batteryCurrent, int soc) {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        // Voltage here is in hundredths, not thousandths as in broadcast: 12.5 V becomes 1250.
        buffer.putShort((short) Math.round(batteryVoltage * 100));
        // Two zero bytes fill the unused field, so the current lands at bytes 2–3 after it and SOC
        // at byte 6.
        buffer.putShort((short) 0);
        buffer.putShort((short) Math.round(batteryCurrent * 125));
        buffer.put((byte) soc);
        return buffer.array();
    }

    /** Seconds since local midnight, 4 bytes big-endian. */
    static byte[] timeOfDay(int secondOfDay) {
        // Big-endian, the ByteBuffer default. For example 14:30:00 is 52200 seconds, which gives
        // the bytes 00 00 CB E8.
        return ByteBuffer.allocate(4).putInt(secondOfDay).array();
    }

    /**
     * Reads the first four bytes big-endian, the inverse of timeOfDay. An array shorter than four
     * bytes throws BufferUnderflowException.
     */
    static int readTimeOfDay(byte[] value) {
        return ByteBuffer.wrap(value).getInt();
    }

    /**
     * One history day. The day counter is maxDay minus the days between the entry's date and
     * today; the record is as long as the fields the entry carries.
     */
    static byte[] historyDay(HistoryEntry day, int maxDay) {
        // 39 bytes is the longest record: eight base shorts, five SOC-group shorts, two
        // temperatures, external charge and discharge, total charge, then a zero byte and the
        // booster charge. Each optional group is written only when the group before it is, so a
        // record is 16, 26, 30, 34, 36 or 39 bytes long.
        ByteBuffer buffer = ByteBuffer.allocate(39);
        // Charge in Wh and peak solar power in W pass through rawOf095; the two voltages go in as
        // thousandths.
        buffer.putShort((short) rawOf095(day.getSolarChargeWh()));
        buffer.putShort((short) rawOf095(day.getMaxSolarW()));
        buffer.putShort((short) Math.round(day.getMinVoltageV() * 1000));
        buffer.putShort((short) Math.round(day.getMaxVoltageV() * 1000));
        buffer.putShort(day.getSolarChargeMinutes());
        // The day counter is relative to maxDay. With maxDay 100, an entry dated three days before
        // today gives 97, and an entry from today gets maxDay itself.
        buffer.putShort((short) (maxDay - daysBeforeToday(day.getEntryTime())));
        buffer.putShort((short) maxDay);
        // tenths writes 0 for a null value instead of failing.
        buffer.putShort(tenths(day.getSolarChargeAh()));
        if (day.getSocAh() != null) {
            buffer.putShort(tenths(day.getSocAh()));
            buffer.putShort(tenths(day.getMaxBatteryCurrent()));
            // The minimum current is stored negated, in tenths: -2.5 A becomes 25.
            buffer.putShort((short) Math.round(day.getMinBatteryCurrent() * -10));
            buffer.putShort(tenths(day.getMaxSocAh()));
            buffer.putShort(tenths(day.getMinSocAh()));
            if (day.getMaxTemperatureC() != null) {
                buffer.putShort(temperature(day.getMaxTemperatureC()));
                buffer.putShort(temperature(day.getMinTemperatureC()));
                if (day.getExternalChargeAh() != null) {
                    buffer.putShort(tenths(day.getExternalChargeAh()));
                    buffer.putShort(tenths(day.getDischargeAh()));
                    if (day.getTotalChargeAh() != null) {
                        buffer.putShort(tenths(day.getTotalChargeAh()));
                        if (day.getBoosterChargeAh() != null) {
                            // A zero byte at index 36 precedes the booster charge, so that field
                            // occupies bytes 37–38.
                            buffer.put((byte) 0);
                            buffer.putShort(tenths(day.getBoosterChargeAh()));
                        }
                    }
                }
            }
        }
        // Trimmed to the bytes written, so the record's length shows which groups are present.
        byte[] result = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, result, 0, result.length);
        return result;
    }

    /** The reply of a device that holds no history day: maxDay 0. */
    static byte[] emptyHistory() {
        // Sixteen zero bytes is exactly the size of the eight base shorts, so the maxDay field at
        // bytes 14–15 reads 0.
        return new byte[16];
    }

    /** Two day-log records in one reply, marker 0x01 (13 bytes each) or 0x02 (17 bytes each). */
    static byte[] dayLogPair(DayRecord first, DayRecord second, boolean withBooster) {
        // Each record sits in a fixed slot of 13 or 17 bytes, and the second record starts at that
        // offset. The marker goes at byte 36, after both slots (at most 34 bytes) and the zero
        // padding.
        int size = withBooster ? 17 : 13;
        ByteBuffer buffer = ByteBuffer.allocate(37);
        dayRecord(buffer, first, withBooster);
        // The position is set explicitly so the second slot starts at the right offset even when
        // the first record is null and wrote nothing.
        buffer.position(size);
        dayRecord(buffer, second, withBooster);
        // An absolute put, so the buffer's current position does not matter here.
        buffer.put(36, (byte) (withBooster ? 0x02 : 0x01));
        return buffer.array();
    }

    /**
     * A null record leaves its slot zero-filled. Each record holds the day counter, the time,
     * voltage and solar current in thousandths, a status byte, and battery current and charge in
     * tenths. When withBooster is set, booster voltage in hundredths and booster current in tenths
     * follow.
     */
    private static void dayRecord(ByteBuffer buffer, DayRecord record, boolean withBooster) {
        if (record == null) {
            return;
        }
        buffer.putShort((short) record.dayCounter);
        // Time is stored in two-second steps and truncated: 3601 s becomes 1800.
        buffer.putShort((short) (record.secondOfDay / 2));
        buffer.putShort((short) Math.round(record.batteryVoltage * 1000));
        buffer.putShort((short) Math.round(record.solarCurrent * 1000));
        buffer.put((byte) record.chargerStatus);
        buffer.putShort((short) Math.round(record.batteryCurrent * 10));
        buffer.putShort((short) Math.round(record.batteryCharge * 10));
        if (withBooster) {
            buffer.putShort((short) Math.round(record.boosterVoltage * 100));
            buffer.putShort((short) Math.round(record.boosterCurrent * 10));
        }
    }

    /** A NOTIFY_BB value in the 4-byte form: signed 24-bit raw value, then the info id code. */
    static byte[] infoValue(InfoId id, double value) {
        long raw;
        // The scaling depends on the id: tenths for SOC, maximum current and the charge limits;
        // negated tenths for minimum current; hundredths offset by 32768 for temperatures; plain
        // units for power, energy, status and the intra-day log; thousandths for everything else.
        switch (id) {
            case BatteryActSoc:
            case BatteryMaxCurrent:
            case BatteryMaxCharge:
            case BatteryMinCharge:
                raw = Math.round(value * 10);
                break;
            case BatteryMinCurrent:
                raw = Math.round(value * -10);
                break;
            case ActTemperature:
            case MinTemperature:
            case MaxTemperature:
                // For example, 21.5 °C gives 2150 + 32768 = 34918.
                raw = Math.round(value * 100) + 32768;
                break;
            case SolarMaxPower:
            case SolarTotEnergy:
            case SolarChargerStatus:
            case IntraDayLog:
                raw = Math.round(value);
                break;
            default:
                raw = Math.round(value * 1000);
                break;
        }
        // raw fills the top 24 bits and the id's code fills the low byte. BatteryActSoc 87.5 gives
        // raw 875, stored as 875 << 8 | code. Bits of raw above 24 are lost in the int cast, and a
        // negative raw keeps its sign in the top byte.
        return ByteBuffer.allocate(4).putInt((int) (raw << 8) | codeOf(id)).array();
    }

    /**
     * Finds the code by trying every byte value through InfoId.fromCode and returning the first
     * one that maps to id. An id that no code maps to throws IllegalArgumentException.
     */
    private static int codeOf(InfoId id) {
        for (int code = 0; code < 256; code++) {
            if (InfoId.fromCode(code) == id) {
                return code;
            }
        }
        throw new IllegalArgumentException("no code for " + id);
    }

    /** ACTUAL_BS: battery voltage and solar current in thousandths. */
    static byte[] actual(double batteryVoltage, double solarCurrent) {
        // Both fields are big-endian in thousandths: 12.5 V and 2 A give 12500 and 2000.
        return ByteBuffer.allocate(4)
                .putShort((short) Math.round(batteryVoltage * 1000))
                .putShort((short) Math.round(solarCurrent * 1000)).array();
    }

    /** ACCUMULATED: solar charge in tenths of Ah, solar energy as Wh times 0.95. */
    static byte[] accumulated(double solarCharge, double solarEnergy) {
        // For example, 10.5 Ah gives 105, and 120 Wh gives Math.round(114.0) = 114.
        return ByteBuffer.allocate(4)
                .putShort((short) Math.round(solarCharge * 10))
                .putShort((short) Math.round(solarEnergy * 0.95)).array();
    }

    /** SERIAL_BS: 15-byte frame, little-endian fields, checksum in the last byte. */
    static byte[] serial(double batteryVoltage, double solarVoltage, double solarCurrent, int chargerStatus) {
        // After the leading 0x1A byte come battery and solar voltage in hundredths and solar
        // current in tenths, filling bytes 1–6. Bytes 7–12 stay zero, and the status goes to byte
        // 13 by absolute index.
        ByteBuffer buffer = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0x1A);
        buffer.putShort((short) Math.round(batteryVoltage * 100));
        buffer.putShort((short) Math.round(solarVoltage * 100));
        buffer.putShort((short) Math.round(solarCurrent * 10));
        buffer.put(13, (byte) chargerStatus);
        byte[] frame = buffer.array();
        // The checksum is computed over the whole frame while byte 14 is still zero, then stored
        // in that byte.
        frame[14] = AppUtils.checksum(frame);
        return frame;
    }

    /** STATUS_BS: the charger status byte. */
    static byte[] status(int chargerStatus) {
        return new byte[] {(byte) chargerStatus};
    }

    /** The smallest raw value that the app's division by 0.95 (truncated) reads as the value. */
    private static int rawOf095(Integer value) {
        // Starts below the target and steps up. For 250, floor(237.5) = 237, and 237 / 0.95f
        // truncates to 249, which is too small. raw rises to 238, which reads back as 250, and 238
        // is returned.
        int raw = (int) Math.floor(value * 0.95);
        while (Double.valueOf(raw / 0.95f).intValue() < value) {
            raw++;
        }
        return raw;
    }

    private static short tenths(Float value) {
        // A null value is written as 0; 12.3 becomes 123.
        return (short) (value == null ? 0 : Math.round(value * 10));
    }

    private static short temperature(Float value) {
        // Hundredths offset by 32768. Results above 32767 wrap in the short cast but keep their
        // unsigned 16-bit pattern: 21.5 gives 34918, bit pattern 0x8866.
        return (short) (Math.round(value * 100) + 32768);
    }

    private static int daysBeforeToday(Date date) {
        // Both dates are moved to local midnight and the difference is rounded to whole days. That
        // way a 23- or 25-hour day around a daylight-saving change still counts as one. A future
        // date gives a negative count.
        return (int) Math.round((midnight(new Date()) - midnight(date)) / 86400000.0);
    }

    private static long midnight(Date date) {
        // Uses the default time zone, so today and the entry date are compared as local days.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** One slot of the device's day log. */
    static final class DayRecord {
        final int dayCounter;
        /**
         * Halved when written by dayRecord, so an odd second loses its last second.
         */
        final int secondOfDay;
        final double batteryVoltage;
        final double solarCurrent;
        final int chargerStatus;
        final double batteryCurrent;
        final double batteryCharge;
        /**
         * The two booster fields are written only when dayRecord runs with withBooster set;
         * otherwise they are ignored.
         */
        final double boosterVoltage;
        final double boosterCurrent;

        DayRecord(int dayCounter, int secondOfDay, double batteryVoltage, double solarCurrent, int chargerStatus,
                  double batteryCurrent, double batteryCharge, double boosterVoltage, double boosterCurrent) {
            this.dayCounter = dayCounter;
            this.secondOfDay = secondOfDay;
            this.batteryVoltage = batteryVoltage;
            this.solarCurrent = solarCurrent;
            this.chargerStatus = chargerStatus;
            this.batteryCurrent = batteryCurrent;
            this.batteryCharge = batteryCharge;
            this.boosterVoltage = boosterVoltage;
            this.boosterCurrent = boosterCurrent;
        }
    }
}
