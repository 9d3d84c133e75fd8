/*
 * Writes every cached live reading of one device to a semicolon-separated file, one row per
 * record. The ShareTask base runs the export in the background: it writes the header chosen by
 * headerLine, then calls writeEntries. writeEntries fetches the records from CacheDatabase, picks
 * the row formatter by device type and reports progress after each row. Each row formatter mirrors
 * one header builder column for column, so adding or moving a field means changing both together.
 */
package app.importer;

import android.content.Context;
import android.widget.ProgressBar;

import app.base.BleDevice;
import app.base.StringRes;
import app.database.CacheDatabase;
import app.database.CurrentTableHelper;
import app.logging.FileLogger;
import app.solar.DeviceStatus;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.SortedMap;

/**
 * Exports cached live readings, one row per record. Header and row methods must keep the same
 * column count and order: 9 columns for BlueSun, 34 for LorreTec.
 */
public class CurrentDataShareTask extends ShareTask {

    /**
     * Only stores the arguments through the base constructor and logs the target file; the export
     * itself starts when the task is executed.
     */
    public CurrentDataShareTask(Context context, BleDevice batteryInfo, File file, ProgressBar progressBar) {
        super(context, batteryInfo, file, progressBar);
        FileLogger.debugFormat("ShareCurrentData", String.format("ShareCurrentData() - file=%s", file));
    }

    @Override
    protected Integer writeEntries(PrintWriter printWriter) {
        // A SortedMap is iterated in ascending Date order, so rows are written oldest first.
        SortedMap<Date, CurrentTableHelper.CurrentRecord> eventRecords = CacheDatabase.getInstance().getEventRecords(batteryInfo.getAddress(), Integer.MAX_VALUE);
        FileLogger.debugFormat("ShareCurrentData", "printLines() - writing %d entries", eventRecords.size());
        int j=0;
        for (CurrentTableHelper.CurrentRecord currentRecord : eventRecords.values()) {
            // Each record pairs its stored entry time, which fills the date and time columns, with
            // the DeviceStatus reading that holds the measured values.
            DeviceStatus deviceStatus = currentRecord.reading;
            // Only BlueSun and LorreTec have a case. For any other device type no row is written,
            // yet progress still advances and the record still counts toward the returned total.
            switch (batteryInfo.getDeviceType()) {
                case BlueSun:
                    printWriter.println(formatCurrentSunRow(currentRecord.entryTime, deviceStatus, batteryInfo));
                    break;
                case LorreTec:
                    printWriter.println(formatCurrentBatteryRow(currentRecord.entryTime, deviceStatus, batteryInfo));
                    break;
            }
            // Reports rows done and the total. For example, the 3rd of 10 records publishes (3,
            // 10), which ShareTask.onProgressUpdate turns into progress 3 of max 10.
            publishProgress(++j, eventRecords.size());
        }
        // The result is the number of records fetched, not rows printed; ShareTask returns it from
        // doInBackground and shows it in the final toast.
        return eventRecords.size();
    }

    @Override
    protected String buildShortHeader(Context context) {
        // Nine columns, matched in order by formatCurrentSunRow. Battery voltage comes before the
        // solar values here, unlike the full header, where solar current leads.
        return context.getString(StringRes.deviceAddress) +
                ";" + context.getString(StringRes.deviceName) +
                ";" + context.getString(StringRes.date) +
                ";" + context.getString(StringRes.time) +
                ";" + context.getString(StringRes.batteryVoltage) +  " V" +
                ";" + context.getString(StringRes.solarCurrent) + " A" +
                ";" + context.getString(StringRes.solarPower) + " W" +
                ";" + context.getString(StringRes.solarCharge) + " Ah" +
                ";" + context.getString(StringRes.solarEnergy) + " Wh";
    }

    @Override
    protected String buildFullHeader(Context context) {
        // Thirty-four columns in the order formatCurrentBatteryRow writes them. Units are appended
        // to the localized labels; the charger, booster and relay status columns get no unit
        // because they are written as %d codes.
        return context.getString(StringRes.deviceAddress) +
                ";" + context.getString(StringRes.deviceName) +
                ";" + context.getString(StringRes.date) +
                ";" + context.getString(StringRes.time) +
                ";" + context.getString(StringRes.solarCurrent) + " A" +
                ";" + context.getString(StringRes.solarCharge) + " Ah" +
                ";" + context.getString(StringRes.solarMaxCurrent) + " A" +
                ";" + context.getString(StringRes.solarPower) + " W" +
                ";" + context.getString(StringRes.solarEnergy) + " Wh" +
                ";" + context.getString(StringRes.solarMaxPower) + " W" +
                ";" + context.getString(StringRes.batterySoc) + " %" +
                ";" + context.getString(StringRes.batteryCharge) + " Ah" +
                ";" + context.getString(StringRes.batteryMinCharge) + " Ah" +
                ";" + context.getString(StringRes.batteryMaxCharge) + " Ah" +
                ";" + context.getString(StringRes.batteryVoltage) + " V" +
                ";" + context.getString(StringRes.batteryMinVoltage) + " V" +
                ";" + context.getString(StringRes.batteryMaxVoltage) + " V" +
                ";" + context.getString(StringRes.batteryCurrent) + " A" +
                ";" + context.getString(StringRes.batteryMinCurrent) + " A" +
                ";" + context.getString(StringRes.batteryMaxCurrent) + " A" +
                ";" + context.getString(StringRes.temperature) + " °C" +
                ";" + context.getString(StringRes.batteryExternalCharge) + " Ah" +
                ";" + context.getString(StringRes.batteryDischarge) + " Ah" +
                ";" + context.getString(StringRes.batteryTotalCharge) + " Ah" +
                ";" + context.getString(StringRes.minTemperature) + " °C" +
                ";" + context.getString(StringRes.maxTemperature) + " °C" +
                ";" + context.getString(StringRes.solarVoltage) + " V" +
                ";" + context.getString(StringRes.solarChargerStatus) +
                ";" + context.getString(StringRes.boosterOutputVoltage) + " V" +
                ";" + context.getString(StringRes.boosterInputVoltage) + " V" +
                ";" + context.getString(StringRes.boosterOutputCurrent) + " A" +
                ";" + context.getString(StringRes.boosterStatus) +
                ";" + context.getString(StringRes.boosterCharge) + " Ah" +
                ";" + context.getString(StringRes.relayStatus);
    }


    /**
     * Builds one LorreTec row from a reading. Values from the temperature column on go through
     * formatNumber or formatRelayStatus, which turn null into an empty field so the row still has
     * 34 columns. Numbers use the default locale: 3.14159 with %3.2f gives 3.14, or 3,14 where a
     * comma is the decimal separator, and the semicolon separator keeps that unambiguous. Each %d
     * format needs an integral value; a Float or Double there would make String.format throw.
     */
    protected String formatCurrentBatteryRow(Date uhrzeit, DeviceStatus entry, BleDevice device) {
        return    String.format("%s", device.getAddress())+
                String.format(";%s", device.getDisplayName())+
                String.format(";%s", dateFormat.format(uhrzeit)) +
                String.format(";%s", timeFormat.format(uhrzeit)) +
                String.format(";%3.2f", entry.getSolarActCurrent()) +
                String.format(";%3.2f", entry.getSolarTotCharge()) +
                String.format(";%3.2f", entry.getSolarMaxCurrent()) +
                String.format(";%3.2f", entry.getSolarActPower()) +
                String.format(";%d", entry.getSolarTotEnergy()) +
                String.format(";%d", entry.getSolarMaxPower()) +
                String.format(";%2.1f", entry.getBatteryActSoc()) +
                String.format(";%3.2f", entry.getBatteryActCharge()) +
                String.format(";%3.2f", entry.getBatteryMinCharge()) +
                String.format(";%3.2f", entry.getBatteryMaxCharge()) +
                String.format(";%3.2f", entry.getBatteryActVoltage()) +
                String.format(";%3.2f", entry.getBatteryMinVoltage()) +
                String.format(";%3.2f", entry.getBatteryMaxVoltage()) +
                String.format(";%3.2f", entry.getBatteryActCurrent()) +
                String.format(";%3.2f", entry.getBatteryMinCurrent()) +
                String.format(";%3.2f", entry.getBatteryMaxCurrent()) +
                String.format(";%s", formatNumber(entry.getActTemperature(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBatteryTotExtCharge(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBatteryTotDisCharge(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBatteryTotCharge(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getMinTemperature(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getMaxTemperature(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getSolarActVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getSolarChargerStatus(), "%d")) +
                String.format(";%s", formatNumber(entry.getBoosterOutVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBoosterInpVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBoosterOutCurrent(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBoosterStatus(), "%d")) +
                String.format(";%s", formatNumber(entry.getBoosterTotCharge(), "%3.2f")) +
                String.format(";%s", formatRelayStatus(entry.getRelaisStatus(), "%d"));
    }

    /**
     * Builds one BlueSun row with the nine columns of buildShortHeader, in the same order. The
     * width 3 in %3.2f is only a minimum, so 0.5 prints as 0.50 and 123.456 as 123.46.
     */
    protected String formatCurrentSunRow(Date uhrzeit, DeviceStatus entry, BleDevice device) {
        return    String.format("%s", device.getAddress()) +
                String.format(";%s", device.getDisplayName()) +
                String.format(";%s", dateFormat.format(uhrzeit)) +
                String.format(";%s", timeFormat.format(uhrzeit)) +
                String.format(";%3.2f", entry.getBatteryActVoltage()) +
                String.format(";%3.2f", entry.getSolarActCurrent()) +
                String.format(";%3.2f", entry.getSolarActPower()) +
                String.format(";%3.2f", entry.getSolarTotCharge()) +
                String.format(";%d", entry.getSolarTotEnergy());
    }

}
