package app.chart.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.ChartSettings;
import app.base.ChartStyles;
import app.base.StringRes;
import app.logging.FileLogger;
import app.solar.HistoryEntry;
import de.meltetor.bblib.charts.BaseLineChartFragment;
import de.meltetor.bblib.charts.LineChartMarker;
import de.meltetor.bblib.charts.history.BaseHistoryLineChart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

/**
 * Line chart of booster charge in Ah over time, a single blue line on the right axis.
 */
public class BoosterChargeLineFragment extends BaseLineChartFragment {

    @Override
    protected String getFragmentLogTag() {
        return "BoosterChargeLineFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "Ah"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("BoosterChargeLineFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // super.onCreateView runs first, and a non-null getView() result is returned without building a new chart.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("BoosterChargeLineFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("BoosterChargeLineFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryLineChart chart = new BaseHistoryLineChart(getContext(), device) {

            @Override
            protected String getLogTag() {
                return "BoosterChargeLineFragment"; //$NON-NLS-1$
            }

            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("BoosterChargeLineFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // Unlike the other line fragments, there is no setupChart override here, so no
                // custom legend entry is installed.
                addDataSetFromResource(
                        StringRes.boosterCharge,
                        Color.BLUE,
                        YAxis.AxisDependency.RIGHT,
                        ChartStyles.blue);
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // One value per entry, matching the single data set added in setupDataSets.
                return addValues(entry.getEntryTime(), entry.getBoosterChargeAh());
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // No unit is passed to the marker, although getTitle() returns "Ah".
                return new LineChartMarker(this, getContext(), ChartSettings.markerLayout, null);
            }
        };

        FileLogger.debugFormat("BoosterChargeLineFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
