/*
 * Saves and restores battery monitor settings as an XML document with the root element SettingsBB,
 * and builds backup file names and asset paths for each device. writeSettings streams each setting
 * as a child element through Android's XmlSerializer. It writes optional fields only when they are
 * non-null, and writes relay thresholds as integer thousandths through writeFloatTag. readSettings
 * looks up the same tag names, maps a null text from XmlUtils to null for optional fields, and
 * divides thousandths by 1000 through readMilliValue. The two methods must stay in step, tag for
 * tag, or values are lost on restore. readAsset and readFirstLine return the first line of an
 * asset without a leading V, or an empty string after logging an I/O error.
 */
package app.logging;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import app.solar.BatterySettings;
import app.solar.RelaySettings;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

public final class BackupSettingsXml {
    // Values are stored as integers in thousandths.
    private static Float readMilliValue(final Element e, final String tag) {
        // Parses the text as an integer and divides it by 1000, so 12457 reads back as 12.457f;
        // text that is not a plain integer, such as 12.457, makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(XmlUtils.getElementText(e, tag)) / 1000.0f;
    }
    public static File backupFile(final String deviceName, final Context context) {
        // Puts the file at the top of the app-specific external files directory, so device name
        // Bat1 gives LorreTec-Bat1-BackupSettings.xml there; if getExternalFilesDir returns null,
        // the File constructor treats the name as a relative path.
        return new File(context.getExternalFilesDir(null), String.format("LorreTec-%s-BackupSettings.xml", deviceName));
    }
    /**
     * Drops the first two characters of the model's enum constant name and prefixes PID_00, so a
     * constant named AB12 gives the folder PID_0012. A name shorter than two characters makes
     * substring throw. A device type not handled by the switch returns the empty string, and a
     * null type throws NullPointerException at the switch.
     */
    public static String basicFilePath(final DeviceType deviceType, final DeviceModel deviceModel) {
        String filePath = "";
        switch (deviceType) {
            case BlueSun: {
                filePath = String.format("BlueSolar/PID_00%s/BlueBasic-BlueSolar", deviceModel.name().substring(2));
                break;
            }
            case LorreTec: {
                filePath = String.format("LorreTec/PID_00%s/BlueBasic-LorreTec", deviceModel.name().substring(2));
                break;
            }
        }
        return filePath;
    }
    /**
     * Uses the same folder scheme as basicFilePath, but the file name has no BlueBasic- prefix,
     * for example LorreTec/PID_0012/LorreTec for a constant named AB12.
     */
    public static String filePath(final DeviceType deviceType, final DeviceModel deviceModel) {
        String filePath = "";
        switch (deviceType) {
            case BlueSun: {
                filePath = String.format("BlueSolar/PID_00%s/BlueSolar", deviceModel.name().substring(2));
                break;
            }
            case LorreTec: {
                filePath = String.format("LorreTec/PID_00%s/LorreTec", deviceModel.name().substring(2));
                break;
            }
        }
        return filePath;
    }
    /**
     * Returns null when the file is null or does not exist. Required integer tags that are absent
     * or not numeric make Integer.valueOf throw NumberFormatException. Required boolean tags read
     * as true only when the text equals true, ignoring case, and as false in every other case,
     * including an absent tag.
     */
    public static BatterySettings readSettings(final File xmlFile) {
        if (xmlFile != null && xmlFile.exists()) {
            final Document doc = XmlUtils.parseXml(xmlFile);
            // Takes the first SettingsBB element in document order as the parent of all scalar
            // settings.
            final Element root = (Element)doc.getElementsByTagName("SettingsBB").item(0);
            final Integer c20CapacityAh = Integer.valueOf(XmlUtils.getElementText(root, "C20CapacityAh"));
            final boolean invertCurrent = Boolean.valueOf(XmlUtils.getElementText(root, "InvertCurrent"));
            // writeSettings formats floats with %f in the root locale, as 0.500000. Backups written
            // earlier in the default locale can hold a decimal comma such as 0,500000; replacing it
            // lets Float.valueOf parse those too.
            final Float tailCurrentPercent = Float.valueOf(XmlUtils.getElementText(root, "TailCurrentPercent").replace(',', '.'));
            final Integer chargedVoltageMilliV = Integer.valueOf(XmlUtils.getElementText(root, "ChargedVoltageMilliV"));
            final boolean lithium = Boolean.valueOf(XmlUtils.getElementText(root, "Lithium"));
            final Integer chargedTimeMinutes = Integer.valueOf(XmlUtils.getElementText(root, "ChargedTimeMinutes"));
            final Float peukertCoefficient = Float.valueOf(XmlUtils.getElementText(root, "PeukertCoefficient").replace(',', '.'));
            final Integer chargeEfficiencyPercent = Integer.valueOf(XmlUtils.getElementText(root, "ChargeEfficiencyPercent"));
            final Integer currentThresholdMilliA = Integer.valueOf(XmlUtils.getElementText(root, "CurrentThresholdMilliA"));
            final Integer currentOffsetTrim = Integer.valueOf(XmlUtils.getElementText(root, "CurrentOffsetTrim"));
            final Integer currentGainTrim = Integer.valueOf(XmlUtils.getElementText(root, "CurrentGainTrim"));
            final Integer voltageGainTrim = Integer.valueOf(XmlUtils.getElementText(root, "VoltageGainTrim"));
            final String configInfoText = XmlUtils.getElementText(root, "ConfigInfo");
            // Optional tags are written only when set, so a null text here means the field was
            // null when it was saved; keeping it null preserves that state for the next write.
            final Integer configInfo = (configInfoText != null) ? Integer.valueOf(configInfoText) : null;
            final String temperatureOffsetTrimText = XmlUtils.getElementText(root, "TemperatureOffsetTrim");
            final Integer temperatureOffsetTrim = (temperatureOffsetTrimText != null) ? Integer.valueOf(temperatureOffsetTrimText) : null;
            final String addSolarText = XmlUtils.getElementText(root, "AddSolar");
            final Boolean addSolar = (addSolarText != null) ? Boolean.valueOf(addSolarText) : null;
            final String advertizingSwitchText = XmlUtils.getElementText(root, "AdvertizingSwitch");
            final Boolean advertizingSwitch = (advertizingSwitchText != null) ? Boolean.valueOf(advertizingSwitchText) : null;
            final String preferAnalogStarterText = XmlUtils.getElementText(root, "PreferAnalogStarterVoltage");
            final Boolean preferAnalogStarter = (preferAnalogStarterText != null) ? Boolean.valueOf(preferAnalogStarterText) : null;
            final String trueRmsText = XmlUtils.getElementText(root, "TrueRMS");
            final Boolean trueRms = (trueRmsText != null) ? Boolean.valueOf(trueRmsText) : null;
            final String starterVoltageGainTrimText = XmlUtils.getElementText(root, "StarterVoltageGainTrim");
            final Integer starterVoltageGainTrim = (starterVoltageGainTrimText != null) ? Integer.valueOf(starterVoltageGainTrimText) : null;
            // The constructor takes these fields in this fixed order, including
            // temperatureOffsetTrim, addSolar and advertizingSwitch; configInfo, the starter trim,
            // the analog preference and TrueRMS are set afterwards through setters.
            final BatterySettings result = new BatterySettings(c20CapacityAh, invertCurrent, tailCurrentPercent, chargedVoltageMilliV, lithium, chargedTimeMinutes, peukertCoefficient, chargeEfficiencyPercent, currentThresholdMilliA, currentOffsetTrim, currentGainTrim, voltageGainTrim, temperatureOffsetTrim, addSolar, advertizingSwitch);
            result.setConfigInfo(configInfo);
            result.setStarterVoltageGainTrim(starterVoltageGainTrim);
            result.setPreferAnalogStarterVoltage(preferAnalogStarter);
            result.setTrueRMS(trueRms);
            // The relay block is looked up by name in the whole document; when it is absent,
            // setRelaySettings is not called at all.
            final Element relayElement = (Element)doc.getElementsByTagName("RelaySettings").item(0);
            if (relayElement != null) {
                final RelaySettings relay = new RelaySettings();
                relay.setInvert(XmlUtils.getBoolean(relayElement, "RelayInvert"));
                relay.setOnTimeMinutes(XmlUtils.getInteger(relayElement, "OnTimeMinutes"));
                relay.setOffDelayMinutes(XmlUtils.getInteger(relayElement, "OffDelayMinutes"));
                relay.setSocBased(XmlUtils.getBoolean(relayElement, "SocBased"));
                relay.setSocLowPercentOff(XmlUtils.getInteger(relayElement, "SocLowPercentOff"));
                relay.setSocLowPercentOn(XmlUtils.getInteger(relayElement, "SocLowPercentOn"));
                relay.setBoardVoltage(XmlUtils.getBoolean(relayElement, "BoardVoltage"));
                // Board voltage, starter voltage and solar current thresholds were written as
                // thousandths by writeFloatTag, so readMilliValue scales them back, turning 13200
                // into 13.2.
                relay.setBoardVoltageHighOn(readMilliValue(relayElement, "BoardVoltageHighOn"));
                relay.setBoardVoltageHighOff(readMilliValue(relayElement, "BoardVoltageHighOff"));
                relay.setBoardVoltageLowOff(readMilliValue(relayElement, "BoardVoltageLowOff"));
                relay.setBoardVoltageLowOn(readMilliValue(relayElement, "BoardVoltageLowOn"));
                // The XML tag is StartVoltage while the setter is setStarterVoltage; writeSettings
                // uses the same tag, and the two must keep matching.
                relay.setStarterVoltage(XmlUtils.getBoolean(relayElement, "StartVoltage"));
                relay.setStartVoltageHighOn(readMilliValue(relayElement, "StartVoltageHighOn"));
                relay.setStartVoltageHighOff(readMilliValue(relayElement, "StartVoltageHighOff"));
                relay.setStartVoltageLowOff(readMilliValue(relayElement, "StartVoltageLowOff"));
                relay.setStartVoltageLowOn(readMilliValue(relayElement, "StartVoltageLowOn"));
                relay.setTemperature(XmlUtils.getBoolean(relayElement, "Temperature"));
                relay.setTemperatureHighOn(XmlUtils.getInteger(relayElement, "TemperatureHighOn"));
                relay.setTemperatureHighOff(XmlUtils.getInteger(relayElement, "TemperatureHighOff"));
                relay.setTemperatureLowOff(XmlUtils.getInteger(relayElement, "TemperatureLowOff"));
                relay.setTemperatureLowOn(XmlUtils.getInteger(relayElement, "TemperatureLowOn"));
                relay.setSolarCurrent(XmlUtils.getBoolean(relayElement, "SolarCurrent"));
                relay.setSolarCurrentHighOn(readMilliValue(relayElement, "SolarCurrentHighOn"));
                relay.setSolarCurrentHighOff(readMilliValue(relayElement, "SolarCurrentHighOff"));
                // The time switch is stored under the tag RelaisTime, which writeSettings also
                // uses.
                relay.setTime(XmlUtils.getBoolean(relayElement, "RelaisTime"));
                relay.setTime2Off(XmlUtils.getInteger(relayElement, "Time2Off"));
                relay.setTime2On(XmlUtils.getInteger(relayElement, "Time2On"));
                relay.setTime1Off(XmlUtils.getInteger(relayElement, "Time1Off"));
                relay.setTime1On(XmlUtils.getInteger(relayElement, "Time1On"));
                result.setRelaySettings(relay);
            }
            return result;
        }
        return null;
    }
    /**
     * Reads only the first line, trims it and removes one leading V, so a line V1.23 gives 1.23.
     * An IOException is logged and turned into an empty string.
     */
    public static String readFirstLine(final InputStream stream) {
        try (InputStreamReader streamReader = new InputStreamReader(stream)) {
            String value = "";
            // Closing the buffered reader also closes streamReader and, through it, the stream
            // that was passed in, so the caller must not use the stream afterwards.
            try (BufferedReader reader = new BufferedReader(streamReader);) {
                value = reader.readLine().trim();
                if (value.startsWith("V")) {
                    value = value.substring(1);
                }
            }
            return value;
        }
        catch (IOException ex) {
            FileLogger.error("FileHelper", "", ex);
            return "";
        }
    }
    /**
     * Returns the first line of the asset through readFirstLine, or an empty string after logging
     * when AssetManager.open cannot open the path.
     */
    public static String readAsset(final String filePath, final AssetManager assetManager) {
        try {
            final InputStream stream = assetManager.open(filePath);
            return readFirstLine(stream);
        }
        catch (IOException e) {
            FileLogger.error("FileHelper", "", e);
            return "";
        }
    }
    /**
     * Writes the whole document to out and flushes it, but does not close out; the caller owns the
     * writer. Serializer failures reach the caller as IOException.
     */
    public static void writeSettings(final BatterySettings settings, final PrintWriter out) throws IOException {
        final XmlSerializer xmlSettings = Xml.newSerializer();
        xmlSettings.setOutput(out);
        // A null encoding leaves the encoding attribute out of the XML declaration, and true marks
        // the document standalone.
        xmlSettings.startDocument(null, true);
        // Switches on indentation before the first start tag, so the nested elements that follow
        // are written on separate indented lines.
        xmlSettings.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSettings.startTag(null, "SettingsBB");
        xmlSettings.startTag(null, "C20CapacityAh");
        xmlSettings.text(String.format("%d", settings.getC20CapacityAh()));
        xmlSettings.endTag(null, "C20CapacityAh");
        xmlSettings.startTag(null, "InvertCurrent");
        xmlSettings.text(String.format("%b", settings.isInvertCurrent()));
        xmlSettings.endTag(null, "InvertCurrent");
        xmlSettings.startTag(null, "TailCurrentPercent");
        // %f prints six decimals in the root locale, for example 0.5 as 0.500000, with ASCII digits
        // and a decimal point whatever the device language, so Float.valueOf reads it back.
        xmlSettings.text(String.format(Locale.ROOT, "%f", settings.getTailCurrentPercent()));
        xmlSettings.endTag(null, "TailCurrentPercent");
        xmlSettings.startTag(null, "ChargedVoltageMilliV");
        xmlSettings.text(String.format("%d", settings.getChargedVoltageMilliV()));
        xmlSettings.endTag(null, "ChargedVoltageMilliV");
        xmlSettings.startTag(null, "Lithium");
        xmlSettings.text(String.format("%b", settings.isLithium()));
        xmlSettings.endTag(null, "Lithium");
        xmlSettings.startTag(null, "ChargedTimeMinutes");
        xmlSettings.text(String.format("%d", settings.getChargedTimeMinutes()));
        xmlSettings.endTag(null, "ChargedTimeMinutes");
        xmlSettings.startTag(null, "PeukertCoefficient");
        xmlSettings.text(String.format(Locale.ROOT, "%f", settings.getPeukertCoefficient()));
        xmlSettings.endTag(null, "PeukertCoefficient");
        xmlSettings.startTag(null, "ChargeEfficiencyPercent");
        xmlSettings.text(String.format("%d", settings.getChargeEfficiencyPercent()));
        xmlSettings.endTag(null, "ChargeEfficiencyPercent");
        xmlSettings.startTag(null, "CurrentThresholdMilliA");
        xmlSettings.text(String.format("%d", settings.getCurrentThresholdMilliA()));
        xmlSettings.endTag(null, "CurrentThresholdMilliA");
        xmlSettings.startTag(null, "CurrentOffsetTrim");
        xmlSettings.text(String.format("%d", settings.getCurrentOffsetTrim()));
        xmlSettings.endTag(null, "CurrentOffsetTrim");
        xmlSettings.startTag(null, "CurrentGainTrim");
        xmlSettings.text(String.format("%d", settings.getCurrentGainTrim()));
        xmlSettings.endTag(null, "CurrentGainTrim");
        xmlSettings.startTag(null, "VoltageGainTrim");
        xmlSettings.text(String.format("%d", settings.getVoltageGainTrim()));
        xmlSettings.endTag(null, "VoltageGainTrim");
        // Each optional field gets an element only when it is non-null, which is what lets
        // readSettings turn a missing tag back into null.
        if (settings.getConfigInfo() != null) {
            xmlSettings.startTag(null, "ConfigInfo");
            xmlSettings.text(String.format("%d", settings.getConfigInfo()));
            xmlSettings.endTag(null, "ConfigInfo");
        }
        if (settings.getTemperatureOffsetTrim() != null) {
            xmlSettings.startTag(null, "TemperatureOffsetTrim");
            xmlSettings.text(String.format("%d", settings.getTemperatureOffsetTrim()));
            xmlSettings.endTag(null, "TemperatureOffsetTrim");
        }
        if (settings.getAddSolar() != null) {
            xmlSettings.startTag(null, "AddSolar");
            xmlSettings.text(String.format("%b", settings.getAddSolar()));
            xmlSettings.endTag(null, "AddSolar");
        }
        if (settings.getAdvertizingSwitch() != null) {
            xmlSettings.startTag(null, "AdvertizingSwitch");
            xmlSettings.text(String.format("%b", settings.getAdvertizingSwitch()));
            xmlSettings.endTag(null, "AdvertizingSwitch");
        }
        if (settings.getPreferAnalogStarterVoltage() != null) {
            xmlSettings.startTag(null, "PreferAnalogStarterVoltage");
            xmlSettings.text(String.format("%b", settings.getPreferAnalogStarterVoltage()));
            xmlSettings.endTag(null, "PreferAnalogStarterVoltage");
        }
        if (settings.getTrueRMS() != null) {
            xmlSettings.startTag(null, "TrueRMS");
            xmlSettings.text(String.format("%b", settings.getTrueRMS()));
            xmlSettings.endTag(null, "TrueRMS");
        }
        if (settings.getStarterVoltageGainTrim() != null) {
            // writeTag produces the same start tag, text and end tag as the inline blocks above.
            writeTag(xmlSettings, "StarterVoltageGainTrim", "%d", settings.getStarterVoltageGainTrim());
        }
        final RelaySettings relay = settings.getRelaySettings();
        // The relay values are nested in their own RelaySettings element inside SettingsBB, and
        // readSettings finds that element by name.
        if (relay != null) {
            xmlSettings.startTag(null, "RelaySettings");
            writeBoolTag(xmlSettings, "RelayInvert", relay.isInvert());
            writeTag(xmlSettings, "OnTimeMinutes", "%d", relay.getOnTimeMinutes());
            writeTag(xmlSettings, "OffDelayMinutes", "%d", relay.getOffDelayMinutes());
            writeBoolTag(xmlSettings, "SocBased", relay.isSocBased());
            writeTag(xmlSettings, "SocLowPercentOff", "%d", relay.getSocLowPercentOff());
            writeTag(xmlSettings, "SocLowPercentOn", "%d", relay.getSocLowPercentOn());
            writeBoolTag(xmlSettings, "BoardVoltage", relay.isBoardVoltage());
            // Thresholds go through writeFloatTag as rounded integer thousandths, so 13.2 is
            // written as 13200, and readMilliValue reverses this on restore.
            writeFloatTag(xmlSettings, "BoardVoltageHighOn", relay.getBoardVoltageHighOn());
            writeFloatTag(xmlSettings, "BoardVoltageHighOff", relay.getBoardVoltageHighOff());
            writeFloatTag(xmlSettings, "BoardVoltageLowOff", relay.getBoardVoltageLowOff());
            writeFloatTag(xmlSettings, "BoardVoltageLowOn", relay.getBoardVoltageLowOn());
            writeBoolTag(xmlSettings, "StartVoltage", relay.getStarterVoltage());
            writeFloatTag(xmlSettings, "StartVoltageHighOn", relay.getStartVoltageHighOn());
            writeFloatTag(xmlSettings, "StartVoltageHighOff", relay.getStartVoltageHighOff());
            writeFloatTag(xmlSettings, "StartVoltageLowOff", relay.getStartVoltageLowOff());
            writeFloatTag(xmlSettings, "StartVoltageLowOn", relay.getStartVoltageLowOn());
            writeBoolTag(xmlSettings, "Temperature", relay.getTemperature());
            writeTag(xmlSettings, "TemperatureHighOn", "%d", relay.getTemperatureHighOn());
            writeTag(xmlSettings, "TemperatureHighOff", "%d", relay.getTemperatureHighOff());
            writeTag(xmlSettings, "TemperatureLowOff", "%d", relay.getTemperatureLowOff());
            writeTag(xmlSettings, "TemperatureLowOn", "%d", relay.getTemperatureLowOn());
            writeBoolTag(xmlSettings, "SolarCurrent", relay.getSolarCurrent());
            writeFloatTag(xmlSettings, "SolarCurrentHighOn", relay.getSolarCurrentHighOn());
            writeFloatTag(xmlSettings, "SolarCurrentHighOff", relay.getSolarCurrentHighOff());
            writeBoolTag(xmlSettings, "RelaisTime", relay.getTime());
            writeTag(xmlSettings, "Time2Off", "%d", relay.getTime2Off());
            writeTag(xmlSettings, "Time2On", "%d", relay.getTime2On());
            writeTag(xmlSettings, "Time1Off", "%d", relay.getTime1Off());
            writeTag(xmlSettings, "Time1On", "%d", relay.getTime1On());
            xmlSettings.endTag(null, "RelaySettings");
        }
        // The elements must be closed in the reverse order of opening. endDocument finishes the
        // document, and flush pushes the buffered text into out.
        xmlSettings.endTag(null, "SettingsBB");
        xmlSettings.endDocument();
        xmlSettings.flush();
    }
    // Stores the value as an integer in thousandths.
    protected static void writeFloatTag(final XmlSerializer xmlSettings, final String name, final Float value) throws IOException {
        // The value must not be null, since unboxing a null Float throws. It is rounded to the
        // nearest thousandth, so 12.4567 is stored as 12457 and 16.3 as 16300, not 16299.
        writeTag(xmlSettings, name, "%d", Math.round(value * 1000.0f));
    }
    /**
     * Writes one element whose text is String.format(format, value); under %d, a null value gives
     * the text null.
     */
    protected static void writeTag(final XmlSerializer xmlSettings, final String name, final String format, final Object value) throws IOException {
        xmlSettings.startTag(null, name);
        xmlSettings.text(String.format(format, value));
        xmlSettings.endTag(null, name);
    }
    /**
     * %b writes true or false, which Boolean.valueOf reads back in readSettings.
     */
    protected static void writeBoolTag(final XmlSerializer xmlSettings, final String name, final boolean value) throws IOException {
        writeTag(xmlSettings, name, "%b", value);
    }
}
