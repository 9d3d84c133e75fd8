/*
 * Feeds byte arrays shaped like the device's notifications, log replies, settings blocks and
 * serial frames to DeviceStatus, EntryParser, DayEntry, BatterySettings and SerialBatteryStatus,
 * then checks the decoded values. Multi-byte fields in these arrays are big-endian, and the
 * expected numbers follow from fixed scales such as thousandths or hundredths of a volt. One
 * DeviceStatus is reused across several updates within a test, so later asserts also check what an
 * update leaves untouched.
 */
package app.solar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

import app.logging.AppUtils;

/** What the device sends, decoded by the app's parsers. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    @Test
    public void notifyBbShortValuesAndFrames() {
        DeviceStatus status = new DeviceStatus();
        // short path: value << 8 | info id; SOC (id 2) 875 tenths
        status.update(new byte[] {0x00, 0x03, 0x6B, 0x02});
        assertEquals(87.5, status.getBatteryActSoc(), 1e-9);
        // temperature (id 11) carries an offset of 32768 hundredths: 34768 is 20 °C
        status.update(new byte[] {0x00, (byte) 0x87, (byte) 0xD0, 0x0B});
        assertEquals(20.0, status.getActTemperature(), 1e-9);
        // frame id 0: voltage 12.5 V, solar 1.0 A, signed 24-bit current -1.5 A, free heap
        status.update(new byte[] {0x00, 0x09, 0x30, (byte) 0xD4, 0x03, (byte) 0xE8,
                (byte) 0xFF, (byte) 0xFA, 0x24, 0x12, 0x34});
        // 0x30D4 is 12500 and 0x03E8 is 1000 thousandths. The three bytes 0xFF 0xFA 0x24
        // sign-extend to -1500 thousandths, which is -1.5 A.
        assertEquals(12.5, status.getBatteryActVoltage(), 1e-9);
        assertEquals(1.0, status.getSolarActCurrent(), 1e-9);
        assertEquals(-1.5, status.getBatteryActCurrent(), 1e-9);
        assertEquals(0x1234, status.getFreeHeap().intValue());
        // The SOC set by the earlier four-byte update survives the frame-0 update, which must
        // leave it untouched.
        assertEquals(87.5, status.getBatteryActSoc(), 1e-9);
    }

    @Test
    public void largeValuesStayPositiveAndShortBoosterFramesZeroTheRest() {
        // With the top bit set, an int would read these bytes as negative; readUint32 returns a
        // long holding 2147483649.
        assertEquals(0x80000001L, ByteReader.readUint32(ByteBuffer.wrap(new byte[] {(byte) 0x80, 0x00, 0x00, 0x01})));

        DeviceStatus status = new DeviceStatus();
        // frame id 5: output 13.00 V, input 12.00 V, current 2.5 A, status 1, total charge 0
        status.update(new byte[] {0x05, 0x0A, 0x05, 0x14, 0x04, (byte) 0xB0, 0x00, 0x19, 0x01, 0x00, 0x00, 0x00});
        // 0x0019 is 25 tenths of an ampere, and the voltages 0x0514 and 0x04B0 are 1300 and 1200
        // hundredths.
        assertEquals(2.5, status.getBoosterOutCurrent(), 1e-9);
        // frame id 4 with the record byte and the two voltages alone
        status.update(new byte[] {0x04, 0x05, 0x07, 0x05, 0x46, 0x04, (byte) 0xB0});
        // 0x0546 is 1350 hundredths. This shorter frame resets frame 5's current of 2.5 A and its
        // status of 1 to zero instead of keeping them.
        assertEquals(13.5, status.getBoosterOutVoltage(), 1e-9);
        assertEquals(0.0, status.getBoosterOutCurrent(), 1e-9);
        assertEquals(0, status.getBoosterStatus().intValue());

        // frame id 3: temperatures, then a total charge of raw 0x800000, about 1193 Ah
        status.update(new byte[] {0x03, 0x0F, (byte) 0x87, (byte) 0xD0, (byte) 0x87, (byte) 0xD0, (byte) 0x87, (byte) 0xD0,
                (byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        // The raw total charge has its top bit set, so a signed read would give a negative total.
        // The positive result shows the value is read unsigned.
        assertEquals(1193.05, status.getBatteryTotCharge(), 0.01);
    }

    @Test
    public void logEntryRepliesGiveDayPairsOrHistoryDay() {
        byte[] reply = new byte[40];
        // Bytes 4–5, 0x30D4, give 12.5 V; bytes 6–7, 0x01F4, give 0.5 A; bytes 11–12, 0x0064, give
        // 100 tenths, which is 10.0 Ah.
        byte[] day = {0x00, 0x05, 0x07, 0x08, 0x30, (byte) 0xD4, 0x01, (byte) 0xF4, 0x02,
                (byte) 0xFF, (byte) 0xF1, 0x00, 0x64};
        System.arraycopy(day, 0, reply, 0, 13);
        System.arraycopy(day, 0, reply, 13, 13);
        // A forty-byte reply with byte 36 set to 1 parses as two 13-byte day records at offsets 0
        // and 13. Setting byte 36 to 2 below makes the first record read in the 17-byte form.
        reply[36] = 0x01;
        Entry[] entries = EntryParser.parse(reply);
        assertEquals(2, entries.length);
        DayEntry first = (DayEntry) entries[0];
        assertEquals(12.5f, first.getBatteryAvgVoltage(), 1e-6);
        assertEquals(0.5f, first.getSolarAvgCurrent(), 1e-6);
        assertEquals(-1.5f, first.getBatteryAvgCurrent(), 1e-6);
        assertEquals(10.0f, first.getBatteryChargeAh(), 1e-6);
        // The 13-byte form carries no booster fields, so they stay null rather than zero.
        assertNull(first.getBoosterAvgVoltage());

        // 17-byte form adds booster voltage (hundredths) and current (tenths)
        System.arraycopy(day, 0, reply, 0, 13);
        // 0x0514 is 1300 hundredths, or 13.0 V, and 0x001E is 30 tenths, or 3.0 A.
        reply[13] = 0x05; reply[14] = 0x14; reply[15] = 0x00; reply[16] = 0x1E;
        reply[36] = 0x02;
        DayEntry booster = (DayEntry) EntryParser.parse(reply)[0];
        assertEquals(13.0f, booster.getBoosterAvgVoltage(), 1e-6);
        assertEquals(3.0f, booster.getBoosterAvgCurrent(), 1e-6);

        // A 36-byte reply parses as one HistoryEntry. Its voltages are big-endian thousandths:
        // bytes 4–5, 0x2EE8, are 12008 and bytes 6–7, 0x36B0, are 14000.
        byte[] history = new byte[36];
        history[5] = (byte) 0xE8; history[4] = 0x2E;  // min voltage 12.008 V
        history[7] = (byte) 0xB0; history[6] = 0x36;  // max voltage 14.0 V
        history[13] = 2;                              // max day
        HistoryEntry entry = (HistoryEntry) EntryParser.parse(history)[0];
        assertEquals(12.008f, entry.getMinVoltageV(), 1e-4);
        assertEquals(14.0f, entry.getMaxVoltageV(), 1e-4);
        assertEquals(2, entry.getMaxDay().intValue());
    }

    @Test
    public void dayLogFromBeforeMidnightIsDatedYesterday() {
        byte[] day = new byte[13];
        day[2] = (byte) 0xA8; day[3] = (byte) 0xBF;   // 43199 two-second units: 23:59:58
        day[4] = 0x30; day[5] = (byte) 0xD4;
        DayEntry entry = new DayEntry(day);
        // 23:59:58 lies after the current time on nearly any run, so updateTimeFromWallTime dates
        // the record on the previous day instead of in the future.
        entry.updateTimeFromWallTime();
        assertTrue(entry.getTime().before(new Date()));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar time = Calendar.getInstance();
        time.setTime(entry.getTime());
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void settingsWithRelayBlockSerializeBackToTheSameBytes() {
        byte[] settings = {(byte) 0x80, 0x64, 0x14, (byte) 0xB4, 0x1A, 0x0A, 0x05, 0x5F, 0x00, 0x32, 0x01, 0x02, 0x03,
                0x04, 0x05, 0x0B, 0x06,
                // relay: flags, on time, off delay, SOC on/off, eight voltages, four temperatures,
                // two solar currents, four times
                0x23, 0x0A, 0x14, 0x1E, 0x28,
                0x30, (byte) 0xD4, 0x31, (byte) 0xCE, 0x32, (byte) 0xC8, 0x33, (byte) 0xC2,
                0x2E, (byte) 0xE0, 0x2D, (byte) 0xE6, 0x36, (byte) 0xB0, 0x37, (byte) 0xAA,
                0x05, 0x0A, 0x2D, 0x32, 0x00, 0x7D, 0x00, 0x78,
                0x0A, (byte) 0x8C, 0x0E, 0x10, 0x00, 0x00, 0x00, 0x1E};
        // The relay block is 37 bytes: five single bytes, eight two-byte voltages, four one-byte
        // temperatures, two two-byte currents and four two-byte times.
        BatterySettings parsed = new BatterySettings(settings);
        assertEquals(100, parsed.getC20CapacityAh().intValue());
        assertEquals(2.0f, parsed.getTailCurrentPercent(), 1e-6);
        assertEquals(1.05f, parsed.getPeukertCoefficient(), 1e-6);
        assertTrue(parsed.getRelaySettings().getSolarCurrent());
        // Of the eight voltages, only 0x30D4 = 12500 thousandths gives 12.5 V.
        assertEquals(12.5f, parsed.getRelaySettings().getBoardVoltageLowOn(), 1e-6);
        // Byte-for-byte equality means serialize writes every parsed field back, the relay block
        // included, in the same order and width.
        assertArrayEquals(settings, parsed.serialize());
    }

    @Test
    public void optionalSettingsKeepTheirPlacesWhenAnEarlierOneIsUnset() {
        // temperature offset and flags without config info
        BatterySettings settings = new BatterySettings(100, false, 2.5f, 14400, true, 10, 1.25f, 95, 500, 128, 130, 126,
                137, true, false);
        settings.setTrueRMS(true);
        BatterySettings parsed = new BatterySettings(settings.serialize());
        // 137 reads back from its own field even though config info before it is unset, so the
        // unset field shifted none of the later ones.
        assertEquals(137, parsed.getTemperatureOffsetTrim().intValue());
        assertTrue(parsed.getAddSolar());
        assertTrue(parsed.getTrueRMS());

        // a flag without addSolar, and relays without a starter gain
        settings = new BatterySettings(100, false, 2.5f, 14400, true, 10, 1.25f, 95, 500, 128, 130, 126);
        settings.setPreferAnalogStarterVoltage(true);
        // Thirty-seven zero bytes match the size of the relay block, giving a RelaySettings with
        // every value zero apart from the one set next.
        RelaySettings relay = new RelaySettings(ByteBuffer.wrap(new byte[37]));
        relay.setBoardVoltageLowOn(12.5f);
        settings.setRelaySettings(relay);
        parsed = new BatterySettings(settings.serialize());
        assertTrue(parsed.getPreferAnalogStarterVoltage());
        assertEquals(12.5f, parsed.getRelaySettings().getBoardVoltageLowOn(), 1e-6);
    }

    @Test
    public void serialFrameNeedsItsChecksum() {
        byte[] frame = {0x1A, (byte) 0xE2, 0x04, 0x6C, 0x07, 0x32, 0x00, 0x03, 0, 0, 0, 0, 0, 0, 0};
        // The checksum is computed while the last byte is still 0 and then stored there. Bumping
        // it by one afterwards must get the frame rejected, which shows as a null voltage rather
        // than a wrong one.
        frame[14] = AppUtils.checksum(frame);
        assertEquals(12.5, new SerialBatteryStatus(frame).getBatteryVoltage(), 1e-9);
        frame[14]++;
        assertNull(new SerialBatteryStatus(frame).getBatteryVoltage());
    }
}
