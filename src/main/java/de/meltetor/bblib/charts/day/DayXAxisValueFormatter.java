/*
 * Formats day-chart x values as H:mm times. The only exception is the label equal to the chart's
 * lowest visible x, which shows the weekday abbreviation. toX rounds entry times down to whole 10
 * minutes while the inherited start date is still null, then leaves the conversion to the base
 * formatter. Both date formats use the default locale and are shared static instances.
 */
package de.meltetor.bblib.charts.day;

import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.FileLogger;
import com.github.mikephil.charting.components.AxisBase;

public class DayXAxisValueFormatter extends BaseXAxisValueFormatter {
    private static final DateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    private static final DateFormat weekdayFormat = new SimpleDateFormat("E", Locale.getDefault());
    private BaseLineChart chart;

    public DayXAxisValueFormatter(BaseLineChart chart, int timeUnitMillis) {
        // The time format and time unit go to the base formatter, which does the conversion
        // between dates and x values.
        super(timeFormat, timeUnitMillis);
        this.chart = chart;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        // the leftmost visible label shows the weekday
        if (value == chart.getLowestVisibleX()) {
            Date date = toDate(value);
            return weekdayFormat.format(date);
        } else
            return super.getAxisLabel(value, axis);
    }

    @Override
    public float toX(Date entryTime) {
        // Rounding applies only while the inherited startDate is null. Once it is set, times reach
        // the base conversion unrounded.
        if (startDate == null) {
            // round down to full 10 minutes
            long entryTimeSeconds = entryTime.getTime() / 1000;
            // Integer division floors to whole 10-minute blocks. For example, 1000 seconds becomes
            // 600 * (1000 / 600) = 600, and 1199 also becomes 600.
            long newSecondsSinceEpocUnix = 600 * (entryTimeSeconds / 600);
            FileLogger.verbose("DayXAxisValueFormatter",
                    String.format("convertToX() - original seconds=%d, new seconds=%d", entryTimeSeconds, newSecondsSinceEpocUnix));
            Date newEntryTime = new Date(newSecondsSinceEpocUnix * 1000);
            FileLogger.verbose("DayXAxisValueFormatter",
                    String.format("convertToX() - original entry time=%s, new entry time=%s", timeFormat.format(entryTime), timeFormat.format(newEntryTime)));
            entryTime = newEntryTime;
        }

        // The possibly rounded time is converted by the base formatter.
        return super.toX(entryTime);
    }
}
