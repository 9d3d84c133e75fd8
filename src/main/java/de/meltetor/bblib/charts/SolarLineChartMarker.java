/*
 * Marker that turns entries of the data set labelled with the no-mode string into lines of status
 * flags read through SolarChargerStatus; entries of any other data set get the default
 * number-and-label text.
 */
package de.meltetor.bblib.charts;

import android.content.Context;
import android.view.Gravity;

import java.text.DateFormat;

import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.SolarChargerStatus;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class SolarLineChartMarker extends LineChartMarker {

    /**
     * Resolved once in the constructor and compared with the highlighted set's label in
     * formatValue.
     */
    private String noModeLabel;

    public SolarLineChartMarker(BaseLineChart chart, Context context, int layoutResource, DateFormat dateFormat) {
        super(chart, context, layoutResource, dateFormat);
        noModeLabel = getContext().getString(StringRes.noMode);
    }

    @Override
    protected Float formatValue(Entry e, Highlight h) {
        float valueFloat = e.getY();
        Float value = valueFloat;
        // The cast truncates, so 25.0 becomes 25.
        int intValue = (int) valueFloat;
        String label = getDataSetLabel(h);
        if (!label.equals(noModeLabel)) {
            return super.formatValue(e, h);
        }
        String formattedValue = "";
        // The four listed values leave the text empty; any other value starts it as "unknown: "
        // plus the value, e.g. "unknown: 7", and flags are added on following lines.
        switch (intValue) {
            case 9:
            case 25:
            case 41:
            case 57:
                break;
            default:
                FileLogger.warningFormat("SolarLineChartMarker",
                        String.format("refreshContent() - unbekannter Modus=%3.0f", value));
                formattedValue = "unknown: " + intValue;
        }
        SolarChargerStatus status = new SolarChargerStatus(intValue);
        FileLogger.verbose("SolarLineChartMarker",
                String.format("%3.0f%nTracking: %s%nLimiting: %s%nAES: %s", value, status.isTracking(), status.isLimiting(), status.isAes()));
        // Each set flag is added on its own line, and the first line gets no leading break.
        if (status.isTracking())
            formattedValue += (formattedValue.isEmpty() ? "" : "\n") + "Tracking";
        if (status.isLimiting()) {
            if (!formattedValue.isEmpty())
                formattedValue += "\n";
            formattedValue += "Limited";
        }
        if (status.isAes()) {
            if (!formattedValue.isEmpty())
                formattedValue += "\n";
            formattedValue += "AES";
        }
        // Without any status flag show label and raw value
        if (formattedValue.isEmpty())
            formattedValue += getContext().getString(StringRes.noMode) + ": " + valueFloat;
        valueView.setText(formattedValue);
        // Centered because the text can span several lines.
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Adds a second line break before the date label that refreshContent() set before calling formatValue.
        xLabelView.setText("\n" + xLabelView.getText());
        return value;
    }

}
