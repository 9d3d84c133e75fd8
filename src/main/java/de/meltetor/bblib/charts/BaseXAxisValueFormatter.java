package de.meltetor.bblib.charts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.logging.FileLogger;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Converts between dates and x values counted in whole time units from startDate. The first toX
 * call fixes startDate.
 */
public class BaseXAxisValueFormatter extends ValueFormatter {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat();
    private DateFormat dateFormat;
    private long timeUnitMillis;
    protected Date startDate;

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        return formatValue(value, axis, getDateFormat());
    }

    /**
     * @param timeUnitMillis milliseconds per unit on the x-Axis
     * @param dateFormat     date format
     */
    public BaseXAxisValueFormatter(DateFormat dateFormat, long timeUnitMillis) {
        this.dateFormat = dateFormat;
        this.timeUnitMillis = timeUnitMillis;
    }

    /**
     * Convert a value on the x-Axis back to a date.
     * The value is relative to the startDate.
     */
    public Date toDate(float value) {
        if (startDate == null) {
            return null;
        }
        // The value is truncated to whole units first. Example: unit 60000 and value 2.7 give
        // 120000 ms after startDate.
        return new Date((long) value * getTimeUnitMillis() + startDate.getTime());
    }

    /**
     * Convert a date to a value on the x-Axis.
     * The value is relative to the startDate; the first date converted becomes the startDate.
     */
    public float toX(Date date) {
        if (startDate == null) {
            FileLogger.debugFormat("BaseXAxisValueFormatter", String.format("convertToX() - startDate=%s", DATE_FORMAT.format(date)));
            startDate = date;
            return 0;
        } else {
            // Long division drops the remainder: 90 s after start with a 60000 unit gives 1. Dates
            // before startDate give negative x.
            return (date.getTime() - startDate.getTime()) / getTimeUnitMillis();
        }
    }

    public String formatValue(float value, AxisBase xAxis, DateFormat df) {
        // Without a format, getAxisLabel() calls back into this method with getDateFormat(), so the
        // constructor's format must not be null.
        if (df == null) {
            return getAxisLabel(value, xAxis);
        }
        return df.format(toDate(value));
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public long getTimeUnitMillis() {
        return timeUnitMillis;
    }

    public Date getStartDate() {
        return startDate;
    }
}
