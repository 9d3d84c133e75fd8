/*
 * Labels the x axis of history charts with dates and turns x values back into dates. One x unit is
 * one day after the base formatter's start date. The leftmost visible tick shows the weekday name
 * instead of the date. An instance serves either a bar chart or a line chart, whichever
 * constructor was used.
 */
package de.meltetor.bblib.charts.history;

import com.github.mikephil.charting.components.AxisBase;

import de.meltetor.bblib.charts.BaseBarChart;
import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryDateAxisFormatter extends BaseXAxisValueFormatter {

    /**
     * Pattern "E" gives a short weekday name in the default locale.
     */
    private static final DateFormat dayNameFormat = new SimpleDateFormat("E", Locale.getDefault());

    private BaseBarChart barChart;
    /**
     * Only one of these two is set; getAxisLabel reads from barChart when it is present and
     * otherwise from lineChart.
     */
    private BaseLineChart lineChart;

    public HistoryDateAxisFormatter(BaseBarChart barChart) {
        // The second argument is one day in milliseconds: 1000 * 60 * 60 * 24 = 86400000.
        super(new SimpleDateFormat("d.M.", Locale.getDefault()), 1000 * 60 * 60 * 24);
        this.barChart = barChart;
    }

    public HistoryDateAxisFormatter(BaseLineChart lineChart) {
        super(new SimpleDateFormat("d.M.", Locale.getDefault()), 1000 * 60 * 60 * 24);
        this.lineChart = lineChart;
    }

    @Override
    public String getAxisLabel(float tickValue, AxisBase aXAxis) {
        float lowestVisibleX;

        if (barChart != null) {
            lowestVisibleX = barChart.getLowestVisibleX();
        }
        else {
            lowestVisibleX = lineChart.getLowestVisibleX();
        }

        // the leftmost visible label shows the day name instead of the date
        if (tickValue == lowestVisibleX) {
            Date lBaseDate = toDate(tickValue);
            return dayNameFormat.format(lBaseDate);
        }

        return super.getAxisLabel(tickValue, aXAxis);
    }


    @Override
    public Date toDate(float value) {
        Date lBaseDate = getStartDate();

        if (lBaseDate == null) {
            // Without a start date no x value can be mapped, and callers fall back to the epoch.
            return null;
        }

        // Day arithmetic uses a fixed GMT+1 calendar rather than the device zone.
        Calendar gc = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT+1"));
        gc.setTime(lBaseDate);
        // The cast truncates, so x = 2.7 adds two days to the start date.
        gc.add(Calendar.DAY_OF_YEAR, (int) value);
        return gc.getTime();
    }

}
