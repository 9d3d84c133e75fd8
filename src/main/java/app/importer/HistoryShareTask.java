/*
 * Writes every cached history entry of one device to a semicolon-separated file in its stored
 * integer units, in the layout HistoryImportTask reads back. ShareTask writes the header, then
 * writeEntries walks the entries from CacheDatabase in ascending Date order. It formats each entry
 * with the sun or battery row method and reports progress per row. A row has a single date column
 * formatted with HistoryFragment.dateFormat, which the import also parses, so both sides must keep
 * the same format.
 */
package app.importer;

import android.content.Context;
import android.widget.ProgressBar;

import app.base.BleDevice;
import app.base.StringRes;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.HistoryEntry;

import de.meltetor.bblib.history.HistoryFragment;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.SortedMap;

public class HistoryShareTask extends ShareTask {

    /**
     * Only logs the target file; the export runs when the task is executed.
     */
    public HistoryShareTask(Context context, BleDevice batteryInfo, File file, ProgressBar progressBar) {
        super(context, batteryInfo, file, progressBar);
        FileLogger.debugFormat("ShareHistoryData", String.format("ShareHistoryData() - file=%s", file));
    }

    @Override
    protected Integer writeEntries(PrintWriter printWriter) {
        // The map key itself isn't written; the date column comes from each entry's own entry
        // time.
        SortedMap<Date, HistoryEntry> historyEntries = CacheDatabase.getInstance().getHours(batteryInfo.getAddress(), Integer.MAX_VALUE);
        FileLogger.debugFormat("ShareHistoryData", String.format("onShareTargetSelected() - writing %d entries", historyEntries.size()));
        int j=0;
        for (HistoryEntry historyEntry : historyEntries.values()) {
            // Device types other than BlueSun and LorreTec write no row but still count toward
            // progress and the returned total.
            switch (batteryInfo.getDeviceType()) {
                case BlueSun:
                    printWriter.println(formatHistorySunRow(historyEntry));
                    break;
                case LorreTec:
                    printWriter.println(formatHistoryBatteryRow(historyEntry));
                    break;
            }
            // Progress is (rows done, total), for example (5, 10) after five of ten entries.
            publishProgress(++j, historyEntries.size());
        }
        // Returns the entry count, which ShareTask shows in its completion toast.
        return historyEntries.size();
    }

    @Override
    protected String buildFullHeader(Context context) {
        // Twenty-two columns, paired with formatHistoryBatteryRow. The units are the raw stored
        // ones, such as mAh, mV and hundredths of a degree, so values are written without
        // conversion.
        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                context.getString(StringRes.deviceAddress),
                context.getString(StringRes.deviceName),
                context.getString(StringRes.date),
                context.getString(StringRes.historySolarEnergy) + " Wh",
                context.getString(StringRes.historySolarCharge) + " mAh",
                context.getString(StringRes.historyMaxSolarPower) + " W",
                context.getString(StringRes.historyMaxSolarCurrent) + " mA",
                context.getString(StringRes.historySolarChargeTime) + " " + context.getString(StringRes.minutesUnit),
                context.getString(StringRes.historySoc) + " mAh",
                context.getString(StringRes.historyMaxSoc) + " mAh",
                context.getString(StringRes.historyMinSoc) + " mAh",
                context.getString(StringRes.historyMaxBatteryCurrent) + " mA",
                context.getString(StringRes.historyMinBatteryCurrent) + " mA",
                context.getString(StringRes.historyMaxVoltage) + " mV",
                context.getString(StringRes.historyMinVoltage) + " mV",
                context.getString(StringRes.historyMaxTemperature) + " °C * 100",
                context.getString(StringRes.historyMinTemperature) + " °C * 100",
                context.getString(StringRes.historyExternalCharge) + " mAh",
                context.getString(StringRes.historyDischarge) + " mAh",
                context.getString(StringRes.historyTotalCharge) + " mAh",
                context.getString(StringRes.historyComputedSoc) + " mAh",
                context.getString(StringRes.historyBoosterCharge) + " mAh"
        );
    }

    @Override
    protected String buildShortHeader(Context context) {
        // Ten columns, paired with formatHistorySunRow. Here voltage comes as minimum then
        // maximum, the reverse of the full header.
        return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
                context.getString(StringRes.deviceAddress),
                context.getString(StringRes.deviceName),
                context.getString(StringRes.date),
                context.getString(StringRes.historySolarEnergy) + " Wh",
                context.getString(StringRes.historyMaxSolarPower) + " W",
                context.getString(StringRes.historyMaxSolarCurrent) + " mA",
                context.getString(StringRes.historyMinVoltage) + " mV",
                context.getString(StringRes.historyMaxVoltage) + " mV",
                context.getString(StringRes.historySolarChargeTime) + " " + context.getString(StringRes.minutesUnit),
                context.getString(StringRes.historySolarCharge) + " mAh"
        );
    }

    /**
     * Every value is printed with %d, so each getter must return an integral type. The max solar
     * current column holds getMaxSolarWScaledMilli, which the import reads past without storing.
     */
    private String formatHistorySunRow(HistoryEntry historyEntry) {
        return String.format("%s;%s;%s;%d;%d;%d;%d;%d;%d;%d",
                batteryInfo.getAddress(),
                batteryInfo.getDisplayName(),
                HistoryFragment.dateFormat.format(historyEntry.getEntryTime()),
                historyEntry.getSolarChargeWh(),
                historyEntry.getMaxSolarW(),
                historyEntry.getMaxSolarWScaledMilli(),
                historyEntry.getMinVoltageMilliV(),
                historyEntry.getMaxVoltageMilliV(),
                historyEntry.getSolarChargeMinutes(),
                historyEntry.getSolarChargeMilliAh()
        );
    }

    /**
     * Optional fields from the maximum temperature on are written as 0 when null, which keeps
     * every column numeric. HistoryImportTask reads them back as 0, so a null minimum temperature
     * returns as 0.0 °C.
     */
    private String formatHistoryBatteryRow(HistoryEntry historyEntry) {
        return String.format("%s;%s;%s;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d",
                batteryInfo.getAddress(),
                batteryInfo.getDisplayName(),
                HistoryFragment.dateFormat.format(historyEntry.getEntryTime()),
                historyEntry.getSolarChargeWh(),
                historyEntry.getSolarChargeMilliAh(),
                historyEntry.getMaxSolarW(),
                historyEntry.getMaxSolarWScaledMilli(),
                historyEntry.getSolarChargeMinutes(),
                historyEntry.getSocMilliAh(),
                historyEntry.getMaxSocMilliAh(),
                historyEntry.getMinSocMilliAh(),
                historyEntry.getMaxBatteryCurrentMilliA(),
                historyEntry.getMinBatteryCurrentMilliA(),
                historyEntry.getMaxVoltageMilliV(),
                historyEntry.getMinVoltageMilliV(),
                historyEntry.getMaxTemperatureHundredths()==null ? 0 :historyEntry.getMaxTemperatureHundredths(),
                historyEntry.getMinTemperatureHundredths()==null ? 0 : historyEntry.getMinTemperatureHundredths(),
                historyEntry.getExternalChargeMilliAh()==null ? 0 : historyEntry.getExternalChargeMilliAh(),
                historyEntry.getDischargeMilliAh()==null ? 0 : historyEntry.getDischargeMilliAh(),
                historyEntry.getTotalChargeMilliAh()==null ? 0 :historyEntry.getTotalChargeMilliAh(),
                historyEntry.getComputedSocMilliAh()==null ? 0 :historyEntry.getComputedSocMilliAh(),
                historyEntry.getBoosterChargeMilliAh()==null ? 0 :historyEntry.getBoosterChargeMilliAh()
        );
    }

}
