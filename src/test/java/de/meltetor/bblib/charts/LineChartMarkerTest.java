package de.meltetor.bblib.charts;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.ViewIds;
import de.meltetor.bblib.charts.current.BaseCurrentLineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineChartMarkerTest {

    @Test
    public void markerShowsTheTouchedEntryWithItsDataSetLabel() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        BaseCurrentLineChart chart = new BaseCurrentLineChart(context, null) {
            @Override
            protected com.github.mikephil.charting.components.MarkerView getChartMarkerView() {
                return new LineChartMarker(this, context, ChartSettings.markerLayout, null);
            }

            @Override
            protected void onChartReady() {
                addLineDataSet("Current A", 0, null, ChartStyles.fill_dark);
            }

            @Override
            public boolean addEntry3(app.database.CurrentTableHelper.CurrentRecord current) {
                return false;
            }

            @Override
            protected String getLogTag() {
                return "test";
            }
        };
        chart.addValues(new java.util.Date(), 4.5);
        LineChartMarker marker = new LineChartMarker(chart, context, ChartSettings.markerLayout, null);

        marker.refreshContent(new Entry(0f, 4.5f), new Highlight(0f, 4.5f, 0));

        assertEquals(" 4.5 Current", ((TextView) marker.findViewById(ViewIds.markerValue)).getText().toString());
    }
}
