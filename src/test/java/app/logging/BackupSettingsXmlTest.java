/*
 * Round-trips BatterySettings through the backup XML. The first test fills every setting,
 * including a full RelaySettings block, writes it to the per-address backup file, reads it back
 * with readSettings and compares both objects by the XML they produce. The second test writes
 * while the default locale is Arabic (Egypt) and checks that the fractional values still parse.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.solar.BatterySettings;
import app.solar.RelaySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BackupSettingsXmlTest {

    /**
     * Renders settings as backup XML in memory so two BatterySettings can be compared as text.
     * Every field that writeSettings emits therefore takes part in the equality check of the first
     * test.
     */
    private static String xml(BatterySettings settings) throws Exception {
        StringWriter text = new StringWriter();
        BackupSettingsXml.writeSettings(settings, new PrintWriter(text));
        return text.toString();
    }

    @Test
    public void settingsWrittenToTheBackupFileReadBackEqual() throws Exception {
        BatterySettings settings = new BatterySettings(200, true, 2.5f, 14400, true, 120, 1.25f, 95, 50, -3, 7, 11,
                4, true, false);
        settings.setConfigInfo(3);
        settings.setStarterVoltageGainTrim(2);
        settings.setPreferAnalogStarterVoltage(true);
        settings.setTrueRMS(false);
        RelaySettings relay = new RelaySettings();
        relay.setInvert(true);
        relay.setOnTimeMinutes(30);
        relay.setOffDelayMinutes(5);
        relay.setSocBased(true);
        relay.setSocLowPercentOff(20);
        relay.setSocLowPercentOn(40);
        relay.setBoardVoltage(true);
        relay.setBoardVoltageHighOn(14.5f);
        relay.setBoardVoltageHighOff(13.75f);
        relay.setBoardVoltageLowOff(11.5f);
        relay.setBoardVoltageLowOn(12.25f);
        relay.setStarterVoltage(true);
        relay.setStartVoltageHighOn(13.5f);
        relay.setStartVoltageHighOff(13.25f);
        relay.setStartVoltageLowOff(12.0f);
        relay.setStartVoltageLowOn(12.5f);
        relay.setTemperature(false);
        relay.setTemperatureHighOn(45);
        relay.setTemperatureHighOff(40);
        relay.setTemperatureLowOff(-5);
        relay.setTemperatureLowOn(2);
        relay.setSolarCurrent(true);
        // Unlike 2.5 or 13.75, 16.3 has no exact binary float, so the exact comparison at the end
        // shows that the written text reads back to the very same float.
        relay.setSolarCurrentHighOn(16.3f);
        relay.setSolarCurrentHighOff(6.25f);
        relay.setTime(true);
        relay.setTime2Off(1320);
        relay.setTime2On(1200);
        relay.setTime1Off(480);
        relay.setTime1On(360);
        settings.setRelaySettings(relay);
        Context context = RuntimeEnvironment.getApplication();
        File file = BackupSettingsXml.backupFile("AA:BB:CC:DD:EE:01", context);
        // Try-with-resources closes the writer, which flushes it to the file before readSettings
        // opens it. Reading inside the block could meet an empty or partial file.
        try (PrintWriter out = new PrintWriter(file)) {
            BackupSettingsXml.writeSettings(settings, out);
        }

        BatterySettings read = BackupSettingsXml.readSettings(file);

        assertEquals(xml(settings), xml(read));
        assertEquals(2.5f, read.getTailCurrentPercent(), 0.0f);
        assertEquals(13.75f, read.getRelaySettings().getBoardVoltageHighOff(), 0.0f);
        assertEquals(16.3f, read.getRelaySettings().getSolarCurrentHighOn(), 0.0f);
    }

    @Test
    public void backupWrittenInALanguageWithOtherDigitsReadsBack() throws Exception {
        BatterySettings settings = new BatterySettings(100, false, 0.5f, 14200, false, 60, 1.05f, 90, 20, 0, 0, 0);
        File file = BackupSettingsXml.backupFile("AA:BB:CC:DD:EE:02", RuntimeEnvironment.getApplication());
        Locale before = Locale.getDefault();
        // Under this locale, locale-sensitive number formatting can produce Arabic-Indic digits.
        // The finally restores the previous default before the read, so the file is read under the
        // usual locale and later tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try (PrintWriter out = new PrintWriter(file)) {
            BackupSettingsXml.writeSettings(settings, out);
        } finally {
            Locale.setDefault(before);
        }

        BatterySettings read = BackupSettingsXml.readSettings(file);

        // Both values have a fractional part, and these are the values a localized digit or
        // decimal separator in the file would change.
        assertEquals(0.5f, read.getTailCurrentPercent(), 0.0f);
        assertEquals(1.05f, read.getPeukertCoefficient(), 0.0f);
    }
}
