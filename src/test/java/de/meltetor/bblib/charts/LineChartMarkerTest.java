/*
 * Checks the text chart markers show for a touched point. A plain LineChartMarker prints the value
 * with the data set's label; a SolarLineChartMarker on a chart labelled as the solar charger
 * status prints the value as status flags, one per line. Both use a minimal BaseCurrentLineChart
 * with a single data set and one point.
 */
package de.meltetor.bblib.charts;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.base.ViewIds;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineChartMarkerTest {

    private android.content.Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an anonymous chart with one line data set at index 0 under the given label and
     * addRecord stubbed out. addValues adds a single point at the current time, so the marker has
     * an entry to resolve.
     */
    private BaseCurrentLineChart chart(String label, double value) {
        BaseCurrentLineChart chart = new BaseCurrentLineChart(context, null) {
            @Override
            protected com.github.mikephil.charting.components.MarkerView getChartMarkerView() {
                return new LineChartMarker(this, context, ChartSettings.markerLayout, null);
            }

            @Override
            protected void setupDataSets() {
                addLineDataSet(label, 0, null, ChartStyles.fill_dark);
            }

            @Override
            public boolean addRecord(app.database.CurrentTableHelper.CurrentRecord current) {
                return false;
            }

            @Override
            protected String getLogTag() {
                return "test";
            }
        };
        chart.addValues(new java.util.Date(), value);
        return chart;
    }

    @Test
    public void markerShowsTheTouchedEntryWithItsDataSetLabel() {
        LineChartMarker marker = new LineChartMarker(chart("Current A", 4.5), context, ChartSettings.markerLayout, null);

        marker.refreshContent(new Entry(0f, 4.5f), new Highlight(0f, 4.5f, 0));

        // The shown text starts with a space and leaves out the trailing A of the label Current A.
        assertEquals(" 4.5 Current", ((TextView) marker.findViewById(ViewIds.markerValue)).getText().toString());
    }

    @Test
    public void solarMarkerShowsTheFlagsOfTheChargerStatus() {
        BaseCurrentLineChart chart = chart(context.getString(StringRes.solar_charger_status_label), 25);
        // This marker uses the marker_view layout rather than markerLayout, and the value 25 must
        // come out as the two lines Tracking and Limited.
        SolarLineChartMarker marker = new SolarLineChartMarker(chart, context, ChartSettings.marker_view, null);

        marker.refreshContent(new Entry(0f, 25f), new Highlight(0f, 25f, 0));

        assertEquals("Tracking\nLimited", ((TextView) marker.findViewById(ViewIds.markerValue)).getText().toString());
    }
}
