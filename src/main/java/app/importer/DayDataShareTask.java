/*
 * Writes every cached daily entry of one device to a semicolon-separated file. ShareTask writes
 * the header line, then writeEntries walks the entries from CacheDatabase in ascending Date order.
 * It formats each entry with the sun or battery row method, depending on device type, and reports
 * progress per row. Header builders and row formatters are paired, so a column added to one must
 * be added to the other in the same position.
 */
package app.importer;

import android.content.Context;
import android.widget.ProgressBar;

import app.base.BleDevice;
import app.base.StringRes;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.DayEntry;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.SortedMap;

/**
 * Exports cached daily entries. BlueSun rows have 7 columns and LorreTec rows 11, matching
 * buildShortHeader and buildFullHeader.
 */
public class DayDataShareTask extends ShareTask {

    /**
     * Only logs the target file; the work begins when the task is executed.
     */
    public DayDataShareTask(Context context, BleDevice batteryInfo, File file, ProgressBar progressBar) {
        super(context, batteryInfo, file, progressBar);
        FileLogger.debugFormat("ShareDayData", String.format("ShareCurrentData() - file=%s", file));
    }

    @Override
    protected Integer writeEntries(PrintWriter printWriter) {
        // Rows come straight from the cache, so the file holds whatever days are stored under this
        // device address, oldest first.
        SortedMap<Date, DayEntry> dayEntries = CacheDatabase.getInstance().getDays(batteryInfo.getAddress(), Integer.MAX_VALUE);
        FileLogger.debugFormat("ShareDayData", String.format("onShareTargetSelected() - writing %d entries", dayEntries.size()));
        int j=0;
        for (DayEntry entry : dayEntries.values()) {
            // Device types without a case write no row, but the entry still counts in progress and
            // in the returned total.
            switch (batteryInfo.getDeviceType()) {
                case BlueSun:
                    printWriter.println(formatDaySunRow(entry));
                    break;
                case LorreTec:
                    printWriter.println(formatDayBatteryRow(entry));
                    break;
            }
            // Publishes (rows done, total) for ShareTask.onProgressUpdate, for example (1, 30)
            // after the first of 30 entries.
            publishProgress(++j, dayEntries.size());
        }
        return dayEntries.size();
    }

    @Override
    protected String buildShortHeader(Context context) {
        // Each label carries its unit just before the separator, such as a voltage label followed
        // by " V;". The order here must match formatDaySunRow.
        return context.getString(StringRes.deviceAddress) + ";" +
                context.getString(StringRes.deviceName) + ";" +
                context.getString(StringRes.date) + ";" +
                context.getString(StringRes.time) + ";" +
                context.getString(StringRes.batteryVoltage) + " V;" +
                context.getString(StringRes.solarCurrent) + " A;" +
                context.getString(StringRes.chargerStatus);
    }

    @Override
    protected String buildFullHeader(Context context) {
        // The order must match formatDayBatteryRow: battery voltage, current and charge, then
        // solar current, charger status and the two booster values.
        return context.getString(StringRes.deviceAddress) + ";" +
                context.getString(StringRes.deviceName) + ";" +
                context.getString(StringRes.date) + ";" +
                context.getString(StringRes.time) + ";" +
                context.getString(StringRes.batteryVoltage) + " V;" +
                context.getString(StringRes.batteryCurrent) + " A;" +
                context.getString(StringRes.batteryCharge) + " Ah;" +
                context.getString(StringRes.solarCurrent) + " A;" +
                context.getString(StringRes.chargerStatus) + ";" +
                context.getString(StringRes.boosterVoltage) + " V;" +
                context.getString(StringRes.boosterCurrent) + " A";
    }

    /**
     * Same mapping as ShareTask.headerLine: short for BlueSun, full for LorreTec, null
     * otherwise.
     */
    @Override
    protected String headerLine() {
        switch (batteryInfo.getDeviceType()) {
            case BlueSun:
                return buildShortHeader(context);
            case LorreTec:
                return buildFullHeader(context);
            default:
                return null;
        }
    }

    /**
     * Uses the entry's own time for both the date and the time column. Every measured value goes
     * through formatNumber, so a missing value leaves an empty field and the column count stays
     * the same. Charger status uses %d and must be integral.
     */
    private String formatDaySunRow(DayEntry entry) {
        return String.format("%s", batteryInfo.getAddress()) +
                String.format(";%s", batteryInfo.getDisplayName()) +
                String.format(";%s", dateFormat.format(entry.getTime())) +
                String.format(";%s", timeFormat.format(entry.getTime())) +
                String.format(";%s", formatNumber(entry.getBatteryAvgVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getSolarAvgCurrent(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getChargerStatus(), "%d"));
    }

    /**
     * Same pattern as the sun row, with the full header's columns. Averages are printed with two
     * decimals, so 12.6 becomes 12.60, using the decimal separator of the default locale.
     */
    private String formatDayBatteryRow(DayEntry entry) {
        return String.format("%s", batteryInfo.getAddress()) +
                String.format(";%s", batteryInfo.getDisplayName()) +
                String.format(";%s", dateFormat.format(entry.getTime())) +
                String.format(";%s", timeFormat.format(entry.getTime())) +
                String.format(";%s", formatNumber(entry.getBatteryAvgVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBatteryAvgCurrent(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBatteryChargeAh(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getSolarAvgCurrent(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getChargerStatus(), "%d")) +
                String.format(";%s", formatNumber(entry.getBoosterAvgVoltage(), "%3.2f")) +
                String.format(";%s", formatNumber(entry.getBoosterAvgCurrent(), "%3.2f"));
    }

}
