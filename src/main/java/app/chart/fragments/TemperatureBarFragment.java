package app.chart.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.charts.BarChartMarker;
import de.meltetor.bblib.charts.BaseBarChartFragment;
import de.meltetor.bblib.charts.history.BaseHistoryBarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

/**
 * Bar chart of temperature in degrees Celsius, built from each entry's minimum and maximum.
 */
public class TemperatureBarFragment extends BaseBarChartFragment {

    @Override
    protected String getFragmentLogTag() {
        return "TemperatureBarFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "\u2103"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("TemperatureBarFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // super.onCreateView runs first, and a non-null getView() result is returned without creating a new chart.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("TemperatureBarFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("TemperatureBarFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryBarChart chart = new BaseHistoryBarChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "TemperatureBarFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("TemperatureBarFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // The two labels, "min" and "max", and the two colors line up with the two values
                // addEntry receives.
                BarDataSet ds = addMultiDataSetFromResource(StringRes.temperature, YAxis.AxisDependency.RIGHT, false, 2);
                ds.setStackLabels(new String[] { "min", "max" }); //$NON-NLS-1$ //$NON-NLS-2$
                ds.setColors( //
                        Color.parseColor("#ff800000"), //$NON-NLS-1$
                        Color.parseColor("#ffc21525")); //$NON-NLS-1$
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                float min = entry.getMinTemperatureC();
                float max = entry.getMaxTemperatureC();
                if ((min >= 0.0F) ^ (max >= 0.0F)) {
                    // as they have opposite signedness.
                    // add max as positive value if min is negative
                    // or add min as negative value if max is negative
                } else if (min >= 0.0F) {
                    // At or above zero, max becomes the span above min: 10 and 25 give 10 and
                    // 15. Below zero, max comes first and then the span below it: -8 and -2 give -2
                    // and -6, so the second part spans -2 to -8. Opposite signs leave both as read, so -3
                    // and 5 stay -3 and 5.
                    max = max - min;
                } else {
                    min = max;
                    max = entry.getMinTemperatureC() - max;
                }
                return addEntry(entry.getEntryTime(), min, max);
            }

            @Override
            protected MarkerView getChartMarkerView() {
                return new BarChartMarker(this, getContext(), ChartSettings.markerLayout, "\u2103");
            }
        };

        FileLogger.debugFormat("TemperatureBarFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
