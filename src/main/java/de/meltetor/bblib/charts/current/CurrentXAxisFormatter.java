package de.meltetor.bblib.charts.current;

import de.meltetor.bblib.charts.BaseLineChart;
import de.meltetor.bblib.charts.BaseXAxisValueFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.github.mikephil.charting.components.AxisBase;

/**
 * Diese Klasse ermittelt die zu setzenden Werte an der X-Achse des aktuellen Diagramms. Es wird
 * die Uhrzeit gesetzt, beim kleinsten sichtbaren X-Wert dagegen nur der Wochentag.
 *
 * */
public class CurrentXAxisFormatter extends BaseXAxisValueFormatter
{
    /**
     * Shared static SimpleDateFormat instances keep state while formatting, so all formatting has
     * to happen on one thread.
     */
    private static final DateFormat dayFormat;
    private static final DateFormat timeFormat;

    private BaseLineChart chart;

    static {
        // The default locale is captured once, at class load.
        timeFormat = new SimpleDateFormat("H:mm:ss", Locale.getDefault());
        dayFormat = new SimpleDateFormat("E", Locale.getDefault());
    }

    /**
     * @param chart Diagramm, dessen kleinster sichtbarer X-Wert geprüft wird
     */
    public CurrentXAxisFormatter(BaseLineChart chart, int dateToEpochDivisor)
    {
        super(timeFormat, dateToEpochDivisor);

        this.chart = chart;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis)
    {
        String text;

        // Uses exact float equality, so only a label exactly at the lowest visible X shows the
        // weekday.
        if (value == chart.getLowestVisibleX()) {
            Date date = toDate(value);
            text = dayFormat.format(date);
        }
        else {
            text = super.getAxisLabel(value, axis);
        }

        return text;
    }
}
