/*
 * Builds a GraphView line series for one history quantity from a date-sorted map of entries. The
 * constructor takes one number per entry with extractValue and finds the minimum and maximum. For
 * non-temperature series it then picks a power-of-ten scale and unit suffix. Each point is stored
 * as (index, value / scale), so the x value also serves as an index into dates. When a point is
 * tapped, LabelFormatter multiplies y back by scale, adds the date from formatXLabel and shows the
 * message through showValueToast in the series colour.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.widget.TextView;
import android.widget.Toast;

import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.history.HistorySeriesType;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;

public class HistoryGraphSeries extends LineGraphSeries<DataPoint> {

    private final static Locale CURRENT_LOCALE = Locale.getDefault();

    /**
     * Day-then-month pattern, so the fifth day of the seventh month prints as "5.7."; one instance
     * is shared by every series through formatXLabel.
     */
    private final static SimpleDateFormat SDF = new SimpleDateFormat("d.M.", CURRENT_LOCALE);

    /**
     * With an empty map both keep these starting values.
     */
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;
    /**
     * Keys of the entry map in ascending order; position i holds the date of the point whose x is
     * i.
     */
    private ArrayList<Date> dates;
    private Context context;
    private String graphTitle;
    private HistorySeriesType historyType;
    /**
     * Inner-class listener, so on a tap it reads this series' scale and dates.
     */
    private LabelFormatter labelFormatter = new LabelFormatter();
    /**
     * Divisor applied to every stored y value; it stays 1.0 for temperature series and when no
     * threshold below matches.
     */
    private double scale;
    /**
     * Axis title string followed by the possibly rescaled unit, for example the title plus "k" and
     * the unit when scale is 1000.
     */
    private String axisLabel;

    /**
     * Expects a non-null entryMap; an empty map gives an empty series. Both loops walk
     * entryMap.values() in key order, and the scale is fixed from all values before any point is
     * built.
     */
    public HistoryGraphSeries(Context context, HistorySeriesType historyType, SortedMap<Date, HistoryEntry> entryMap) {
        FileLogger.verbose("CustomLineGraphSeries", String.format("CustomLineGraphSeries() - HistoryEntryType=%s", historyType));
        this.context=context;
        this.historyType=historyType;
        this.dates=new ArrayList<>(entryMap.keySet());
        for (HistoryEntry entry : entryMap.values()) {
            double currentValue = extractValue(historyType, entry);
            minValue = Math.min(minValue, currentValue);
            maxValue = Math.max(maxValue, currentValue);
        }
        scale=1.0;
        String title = historyType.getPrefix();
        String dataType = resolveString(historyType.getUnitRes());
        graphTitle=title+dataType;
        String axis = resolveString(historyType.getTitleRes());
        // Temperature series skip this block, keeping scale 1.0 and the plain unit.
        if (!isTemperatureSeries()) {
            // each scaling step starts again from the unscaled unit
            String unit = dataType;
            // The checks run in order and each later match overwrites scale and dataType, so only
            // the largest threshold crossed counts. Example: max 2000 and min 100 pass 15, 150 and
            // 1500 but not 15000, ending with scale 1000 and "k" plus the unit. A series that
            // stays strictly inside ±1.5 instead gets scale 0.1, so 1.2 is plotted as 12.
            if ((maxValue < 1.5) && (minValue > -1.5)) {
                // Charge time in minutes is never given the 0.1 scale.
                if (!(this.historyType == HistorySeriesType.SOLAR_CHARGE_TIME)) {
                    scale = 0.1;
                    dataType = "m" + unit + " x100";
                }
            }
            if ((maxValue > 15.0) || (minValue < -15.0)) {
                scale = 10.0;
                dataType = unit + " x10";
            }
            if ((maxValue > 150.0) || (minValue < -150.0)) {
                scale = 100.0;
                dataType = unit + " x100";
            }
            if ((maxValue > 1500.0) || (minValue < -1500.0)) {
                scale = 1000.0;
                dataType = "k" + unit;
            }
            if ((maxValue > 15000.0) || (minValue < -15000.0)) {
                scale = 10000.0;
                dataType = "k" + unit + " x10";
            }
            if ((maxValue > 150000.0) || (minValue < -150000.0)) {
                scale = 100000.0;
                dataType = "k" + unit + " x100";
            }
        }
        // Set again after scaling so the title carries the final unit suffix.
        graphTitle=title+dataType;
        axisLabel=axis+" "+dataType;
        // init series data
        DataPoint[] data = new DataPoint[entryMap.size()];
        int i=0;
        for (HistoryEntry entry : entryMap.values()) {
            double currentValue = extractValue(historyType, entry);
            // x is the entry's position, not its date; formatXLabel maps it back through dates.
            // Example: value 2000 with scale 1000 is stored as y = 2.0.
            data[i] = new DataPoint(i, currentValue/scale);
            i++;
        }
        resetData(data);
        applySeriesStyle(historyType);
        setAnimated(false);
        setTitle(graphTitle);
        setDrawDataPoints(true);
        setDrawAsPath(true);
        // A tap on a point goes to LabelFormatter.onTap, which builds and shows the value toast.
        setOnDataPointTapListener(labelFormatter);
    }


    /**
     * Treats a whole-number x as an index into dates and formats that date; a fractional x such as
     * 2.5 gives an empty string. A whole x outside 0 to dates.size()-1 makes dates.get throw
     * IndexOutOfBoundsException.
     */
    private String formatXLabel(double x) {
        String result = "";
        if (x % 1 ==0) {
            Date date = dates.get((int) x);
            result = SDF.format(date);
        }
        return result;
    }
    private String resolveString(int res) {
        return context.getString(res);
    }

    /**
     * Picks one entry getter per series type and widens its result to double. If a getter returns
     * null, doubleValue throws NullPointerException, which is caught, so the value stays 0.0.
     * Types without a case also give 0.0.
     */
    private double extractValue(HistorySeriesType historyType, HistoryEntry entry) {
        double currentValue=0.0;
        try {
            switch (historyType) {
            case SOLAR_CHARGE_WH:
                currentValue = entry.getSolarChargeWh().doubleValue();
                break;
            case MAX_SOLAR_W:
                currentValue = entry.getMaxSolarW().doubleValue();
                break;
            case MAX_SOLAR_A:
                currentValue = entry.getMaxSolarWScaled();
                break;
            case MIN_VOLTAGE_V:
                currentValue = entry.getMinVoltageV().doubleValue();
                break;
            case MAX_VOLTAGE_V:
                currentValue = entry.getMaxVoltageV().doubleValue();
                break;
            case SOLAR_CHARGE_AH:
                currentValue = entry.getSolarChargeAh().doubleValue();
                break;
            case SOC_AH:
                currentValue = entry.getSocAh().doubleValue();
                break;
            case MAX_BATTERY_CURRENT_A:
                currentValue = entry.getMaxBatteryCurrent().doubleValue();
                break;
            case MIN_BATTERY_CURRENT_A:
                currentValue = entry.getMinBatteryCurrent().doubleValue();
                break;
            case MAX_SOC_AH:
                currentValue = entry.getMaxSocAh().doubleValue();
                break;
            case MIN_SOC_AH:
                currentValue = entry.getMinSocAh().doubleValue();
                break;
            case EXTERNAL_CHARGE_AH:
                currentValue = entry.getExternalChargeAh().doubleValue();
                break;
            case DISCHARGE_AH:
                currentValue = entry.getDischargeAh().doubleValue();
                break;
            case TOTAL_CHARGE_AH:
                currentValue = entry.getTotalChargeAh().doubleValue();
                break;
            case CONSUMPTION_AH:
                currentValue = entry.getComputedSocAh().doubleValue();
                break;
            case MAX_TEMPERATURE_C:
                currentValue = entry.getMaxTemperatureC().doubleValue();
                break;
            case MIN_TEMPERATURE_C:
                currentValue = entry.getMinTemperatureC().doubleValue();
                break;
            case SOLAR_CHARGE_TIME:
                currentValue = entry.getSolarChargeMinutes().doubleValue();
                break;
            default:
                break;
            }
        } catch (NullPointerException e) {
            // a missing value is plotted as 0
        }
        return currentValue;
    }

    /**
     * The type's paint style decides the line: STROKE gets a custom paint of width 5 with dashes
     * 12 on and 5 off, and any other style gets a solid line of thickness 5.
     */
    private void applySeriesStyle(HistorySeriesType historyType) {
        setColor(historyType.getColor());
        if (historyType.getStyle() == Paint.Style.STROKE) {
            // custom paint to make a dashed line
            Paint paint = new Paint();
            paint.setColor(historyType.getColor());
            paint.setStyle(historyType.getStyle());
            paint.setStrokeWidth(5);
            paint.setPathEffect(new DashPathEffect(new float[]{12, 5}, 0));
            setCustomPaint(paint);
        } else {
            setThickness(5);
        }
    }

    /**
     * Shows message as a long toast. When the toast has a default view, its message TextView gets
     * the series colour as background, a zero-radius shadow and a text colour chosen per type;
     * every branch calls show once.
     */
    private void showValueToast(String message, HistorySeriesType historyType) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        final int TOAST_MESSAGE_TEXT_VIEW_ID = android.R.id.message;
        // A text toast without a view (from target SDK 30 on) shows in the system's colours.
        if (toast.getView() == null) {
            toast.show();
            return;
        }
        TextView textView = toast.getView().findViewById(TOAST_MESSAGE_TEXT_VIEW_ID);
        textView.setBackgroundColor(historyType.getColor());
        textView.setShadowLayer(0, 0, 0, historyType.getColor());
        // text color per series, to contrast with the series color
        switch (historyType) {
            case SOLAR_CHARGE_WH:
            case EXTERNAL_CHARGE_AH:
            case DISCHARGE_AH:
                textView.setTextColor(Color.WHITE);
                toast.show();
                break;
            case SOLAR_CHARGE_AH:
            case SOC_AH:
            case MAX_BATTERY_CURRENT_A:
            case MIN_BATTERY_CURRENT_A:
                textView.setTextColor(Color.WHITE);
                toast.show();
                break;
            case MAX_TEMPERATURE_C:
            case MIN_TEMPERATURE_C:
            case SOLAR_CHARGE_TIME:
                textView.setTextColor(Color.WHITE);
                toast.show();
                break;
            // Types not listed above, such as MAX_SOLAR_W or MIN_VOLTAGE_V, get black text.
            default:
                textView.setTextColor(Color.BLACK);
                toast.show();
                break;
        }
    }

    public HistorySeriesType getHistoryType() {
        return historyType;
    }

    /**
     * Unscaled maximum found in the constructor, not divided by scale.
     */
    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Set only in the constructor; combines the title string resource with the scaled unit text.
     */
    public String getAxisLabel() {
        return axisLabel;
    }

    /**
     * Unscaled minimum found in the constructor, not divided by scale.
     */
    public double getMinValue() {
        return minValue;
    }

    /**
     * Decides whether the constructor skips scaling; the tap handler likewise shows temperature
     * values without multiplying by scale.
     */
    public boolean isTemperatureSeries() {
        return (this.historyType==HistorySeriesType.MAX_TEMPERATURE_C || this.historyType==HistorySeriesType.MIN_TEMPERATURE_C);
    }

    /**
     * Turns a tapped point back into its original value and date and passes the resulting message
     * to showValueToast.
     */
    private final class LabelFormatter implements OnDataPointTapListener {

        @Override
        public void onTap(Series series, DataPointInterface dataPoint) {
            // Works because the constructor registers this listener only on HistoryGraphSeries;
            // any other Series type would throw ClassCastException.
            HistoryGraphSeries graphSeries = (HistoryGraphSeries) series;
            double x = dataPoint.getX();
            String labelValue = formatXLabel(x);
            FileLogger.verbose("CustomLineGraphSeries", "X=" + x + "; LabelValue=" + labelValue);
            // Kept as the message when the type matches no case.
            String message="unbekannte Serie";
            HistorySeriesType historyType = graphSeries.getHistoryType();
            switch (historyType) {
                case SOLAR_CHARGE_WH:
                case MAX_SOLAR_W:
                case MAX_SOLAR_A:
                case MIN_VOLTAGE_V:
                case MAX_VOLTAGE_V:
                case SOLAR_CHARGE_AH:
                case SOC_AH:
                case MAX_BATTERY_CURRENT_A:
                case MIN_BATTERY_CURRENT_A:
                case MAX_SOC_AH:
                case MIN_SOC_AH:
                case EXTERNAL_CHARGE_AH:
                case DISCHARGE_AH:
                case TOTAL_CHARGE_AH:
                case CONSUMPTION_AH:
                    // Undoes the constructor's division: y 2.0 with scale 1000 is shown as 2000.00
                    // in the base unit.
                    Double dataValue = dataPoint.getY()*scale;
                    message = String.format(CURRENT_LOCALE,
                            "%7.2f %s %s %s %s",
                            dataValue,
                            resolveString(historyType.getUnitRes()),
                            resolveString(historyType.getLabelRes()),
                            resolveString(StringRes.datePrefix),
                            labelValue);
                    break;
                case MAX_TEMPERATURE_C:
                case MIN_TEMPERATURE_C:
                    // Temperature series are never scaled, so y is already the original value.
                    dataValue = dataPoint.getY();
                    message = String.format(CURRENT_LOCALE,
                            "%7.2f %s %s %s %s",
                            dataValue,
                            resolveString(historyType.getUnitRes()),
                            resolveString(historyType.getLabelRes()),
                            resolveString(StringRes.datePrefix),
                            labelValue);
                    break;
                case SOLAR_CHARGE_TIME:
                    // The value is truncated to whole minutes, then split into hours and minutes:
                    // 135 shows as "135" followed by the minutes unit and "(2:15 h)".
                    dataValue = dataPoint.getY()*scale;
                    message = String.format(CURRENT_LOCALE,
                            "%d %s (%d:%02d h) %s %s %s",
                            dataValue.intValue(),
                            resolveString(StringRes.minutesUnit),
                            dataValue.intValue()/60,
                            dataValue.intValue()%60,
                            resolveString(StringRes.solarChargeTimeLabel),
                            resolveString(StringRes.datePrefix),
                            labelValue);
                    break;
                default:
                    break;
            }
            showValueToast(message, historyType);
        }
    }
}
