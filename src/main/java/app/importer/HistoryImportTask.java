/*
 * Imports history rows from a semicolon-separated file in the layout HistoryShareTask writes.
 * handleBsLine and handleBbLine receive a name, the date from readDate and the scanner holding the
 * remaining columns. Each one skips hours already in CacheDatabase; otherwise it parses the
 * columns in export order, saves the entry under a "BS" or "BB" tag and counts it as added. When
 * the run ends, a broadcast announces new history, but only if at least one row was added.
 */
package app.importer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.base.StringRes;
import app.database.CacheDatabase;
import app.logging.FileLogger;
import app.solar.HistoryEntry;

import de.meltetor.bblib.history.HistoryFragment;

import java.text.ParseException;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class HistoryImportTask extends ImportTask {
    public HistoryImportTask(Activity activity, Uri uri) {
        super(activity, uri);
    }

    /**
     * History files have one date column, formatted as HistoryShareTask writes it.
     */
    @Override
    protected Date readDate(Scanner scanner) throws ParseException {
        // Consumes exactly one token; a token the history date format can't parse throws
        // ParseException to the caller.
        return HistoryFragment.dateFormat.parse(scanner.next());
    }

    @Override
    protected void handleBsLine(String name, Date date, Scanner scanner, ImportCounters counters) {
        // An hour already cached for this name and date is left as it is: the line's columns are
        // not read and no counter changes, so re-importing the same file adds nothing.
        if(CacheDatabase.getInstance().getHour(name, date)==null) {
            HistoryEntry historyEntry = parseSunLine(scanner);
            CacheDatabase.getInstance().saveHistoryEntry(name, "BS", date, historyEntry);
            counters.incrementAdded();
        }
    }

    private HistoryEntry parseSunLine(Scanner scanner) {
        // Columns follow formatHistorySunRow after the date: energy in Wh, max power in W, the
        // scaled max power (skipped), min and max voltage in mV, charge minutes, then charge in
        // mAh.
        int solarChargeWh = scanner.nextInt();
        int maxSolarW = scanner.nextInt();
        // this column is not imported
        scanner.nextInt();
        int minVoltageMilliV = scanner.nextInt();
        int maxVoltageMilliV = scanner.nextInt();
        // nextShort throws if the minutes value isn't a number or exceeds 32767; strict reads like
        // this one propagate to the caller.
        short solarChargeMinutes = scanner.nextShort();
        // Only the last column is read leniently: a missing or non-numeric value becomes 0.
        int solarChargeMilliAh = InputReader.readInt(scanner);
        // The entry's own time is the import time. name and date are passed separately to
        // saveHistoryEntry.
        HistoryEntry entry = new HistoryEntry(new Date(), solarChargeWh, maxSolarW, minVoltageMilliV, maxVoltageMilliV, solarChargeMinutes, solarChargeMilliAh);
        if(FileLogger.isVerboseEnabled()){FileLogger.verbose("ImportHistoryData", String.format("parseLineBS() - HistoryEntry=%s", entry));}
        return entry;
    }

    @Override
    protected void handleBbLine(String name, Date date, Scanner scanner, ImportCounters counters) {
        if(CacheDatabase.getInstance().getHour(name, date)==null) {
            HistoryEntry historyEntry = parseBatteryLine(scanner);
            CacheDatabase.getInstance().saveHistoryEntry(name, "BB", date, historyEntry);
            counters.incrementAdded();
        }
    }

    private HistoryEntry parseBatteryLine(Scanner scanner) {
        // The order matches formatHistoryBatteryRow: energy, charge, max power, the skipped scaled
        // power, minutes, SOC with its max and min, battery current max and min, then voltage max
        // and min.
        int solarChargeWh = scanner.nextInt();
        int solarChargeMilliAh = scanner.nextInt();
        int maxSolarW = scanner.nextInt();
        // this column is not imported
        scanner.nextInt();
        short solarChargeMinutes = scanner.nextShort();
        int socMilliAh = scanner.nextInt();
        int maxSocMilliAh = scanner.nextInt();
        int minSocMilliAh = scanner.nextInt();
        int maxBatteryCurrentMilliA = scanner.nextInt();
        int minBatteryCurrentMilliA = scanner.nextInt();
        int maxVoltageMilliV = scanner.nextInt();
        int minVoltageMilliV = scanner.nextInt();
        HistoryEntry entry = new HistoryEntry(new Date(), solarChargeWh, maxSolarW, minVoltageMilliV, maxVoltageMilliV, solarChargeMinutes, solarChargeMilliAh, socMilliAh, maxBatteryCurrentMilliA, minBatteryCurrentMilliA, maxSocMilliAh, minSocMilliAh);
        // InputReader.readInt turns a missing or bad token into 0, so in this block only the plain
        // nextInt can throw. A NoSuchElementException there, including its InputMismatchException
        // subclass, is logged, and the entry is returned with booster charge unset.
        try {
            // Temperatures arrive in hundredths of a degree; for example, 2350 becomes 23.5 °C.
            entry.setMaxTemperatureC(InputReader.readInt(scanner) / 100.0f);
            entry.setMinTemperatureC(InputReader.readInt(scanner) / 100.0f);
            entry.setExternalChargeAh(InputReader.readInt(scanner));
            entry.setDischargeAh(InputReader.readInt(scanner));
            entry.setTotalChargeAh(InputReader.readInt(scanner));
            // this column is not imported
            scanner.nextInt();
            entry.setBoosterChargeAh(InputReader.readInt(scanner));
        } catch (NoSuchElementException e) {
            FileLogger.debug("ImportHistoryData", "parseLineBB() - ", e);
        }
        if(FileLogger.isVerboseEnabled()){FileLogger.verbose("ImportHistoryData", String.format("parseLineBS() - HistoryEntry=%s", entry));}
        return entry;
    }

    @Override
    protected String getBsHeader(Activity activity) {
        // Five columns, the same as the first five of HistoryShareTask's short header.
        return String.format("%s;%s;%s;%s;%s",
                activity.getString(StringRes.deviceAddress), activity.getString(StringRes.deviceName), activity.getString(StringRes.date),
                activity.getString(StringRes.historySolarEnergy) + " Wh",
                activity.getString(StringRes.historyMaxSolarPower) + " W"
                );
    }

    @Override
    protected String getBbHeader(Activity activity) {
        // Likewise, the first five columns of HistoryShareTask's full header.
        return String.format("%s;%s;%s;%s;%s",
                activity.getString(StringRes.deviceAddress),activity.getString(StringRes.deviceName),activity.getString(StringRes.date),
                activity.getString(StringRes.historySolarEnergy) + " Wh",
                activity.getString(StringRes.historySolarCharge) + " mAh"
        );
    }

    @Override
    protected void onPostExecute(ImportCounters counters) {
        // The broadcast goes out only when rows were added, and before the base class finishes the
        // run.
        if(counters.getAdded()>0) {
            Intent intent = new Intent("com.example.bblib.online.BaseOnlineActivity.ACTION_HISTORY_READ_FINISHED");
            activity.sendBroadcast(intent);
        }
        super.onPostExecute(counters);
    }

}
