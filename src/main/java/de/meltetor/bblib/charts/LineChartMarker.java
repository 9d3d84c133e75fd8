/*
 * Popup over a highlighted chart point with two text views: the entry's x converted to a date and
 * formatted, and its y value with a short data set label. refreshContent fills the date first and
 * then calls the overridable formatValue, which subclasses replace to write their own value text
 * and which may also change the date text. Both texts use the chart's current text size, and the
 * popup is centered horizontally on the point.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.base.ViewIds;
import app.logging.FileLogger;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.components.MarkerView;

public class LineChartMarker extends MarkerView {

    protected static final DateFormat DATE_FORMAT = new SimpleDateFormat();
    protected TextView xLabelView;
    protected TextView valueView;
    protected BaseLineChart chart;
    /**
     * May be null, in which case the formatter falls back to its own axis date format.
     */
    protected DateFormat xDateFormat;
    protected String fixedLabel;
    /**
     * Not used by this class; subclasses read settings from it.
     */
    protected SharedPreferences preferences;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context        The context.
     * @param layoutResource The layout resource to use for the MarkerView.
     */
    public LineChartMarker(BaseLineChart chart, Context context, int layoutResource, DateFormat dateFormat) {
        this(chart, context, layoutResource, dateFormat, null);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        BaseXAxisValueFormatter formatter = chart.getBaseXAxisValueFormatter();
        float xValue = e.getX();
        String xLabel = formatter.formatValue(xValue, chart.getXAxis(), xDateFormat);
        xLabelView.setText("\n" + xLabel);
        xLabelView.setTextSize(chart.getTextSize());
        Float value = formatValue(e, highlight);
        valueView.setTextSize(chart.getTextSize());
        if (FileLogger.isVerboseEnabled()) {
            Date date = formatter.toDate(xValue);
            FileLogger.debugFormat("LineChartMarker", String.format("refreshContent() - date=%s, x=%s, y=%s", DATE_FORMAT.format(date), xValue, value));
        }
        super.refreshContent(e, highlight);
    }

    /**
     * Returns an empty string when the chart has no data.
     */
    protected String getDataSetLabel(Highlight h) {
        int index = h.getDataSetIndex();
        IDataSet set = chart.getDataSetAt(index);
        if (set == null) {
            return "";
        }
        return set.getLabel();
    }

    /**
     * A fixed label wins; otherwise the set label up to its first space is used, e.g. "Temp
     * inside" gives "Temp", and a label without a space is kept whole.
     */
    protected String getLabel(Highlight h) {
        if (fixedLabel != null) {
            return fixedLabel;
        }
        String label = getDataSetLabel(h);
        int index = label.indexOf(" ");
        if (index != -1) {
            label = label.substring(0, index);
        }
        return label;
    }

    /**
     * Example: y 12.345 with label "V" gives "12.3 V". Returns the raw y, which refreshContent
     * logs.
     */
    protected Float formatValue(Entry e, Highlight h) {
        Float value = e.getY();
        String formattedValue = String.format("%4.1f %s", value, getLabel(h));
        valueView.setText(formattedValue);
        return value;
    }

    @Override
    public MPPointF getOffset() {
        return new MPPointF(-(getWidth() / 2), 0);
    }

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context        The context.
     * @param layoutResource The layout resource to use for the MarkerView.
     */
    public LineChartMarker(BaseLineChart chart, Context context,
                           int layoutResource, DateFormat df, String label) {
        // The layout must contain both ids, otherwise the views are null.
        super(context, layoutResource);
        this.chart = chart;
        this.xDateFormat = df;
        this.fixedLabel = label;
        xLabelView = findViewById(ViewIds.markerXLabel);
        valueView = findViewById(ViewIds.markerValue);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

}
