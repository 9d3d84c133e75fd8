/*
 * Builds a tab page whose view is a radar chart that never gets data. The receiver it creates has
 * an empty intent filter and does nothing with an intent, so the chart only ever shows its no-data
 * text. The chart still joins the viewport synchronisation between tabs: it reports the shared
 * lowest visible x kept in the default shared preferences, and it redraws when asked to
 * synchronise.
 */
package angle;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.RadarChart;

import app.base.StringRes;
import app.logging.FileLogger;
import de.meltetor.bblib.charts.BaseFragment;
import de.meltetor.bblib.charts.ChartReceiver;
import de.meltetor.bblib.charts.ViewportSynchronizable;

/**
 * Page for the angle of the device, shown by BBCurrentPagerAdapter when the model has angle data.
 * No record of the cache carries an angle, so the radar chart stays without data and the page
 * listens to no broadcast.
 */
public class AngleChartFragment extends BaseFragment {

    @Override
    protected String getFragmentLogTag() {
        return "AngleChartFragment";
    }

    @Override
    public CharSequence getTitle() {
        return "Angle";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat(getFragmentLogTag(), "onCreateView() - ");
        // A fragment that already holds a view gets that view back instead of a second chart.
        View view = getView();
        if (view != null) {
            return view;
        }
        AngleChart chart = new AngleChart(getContext());
        chart.setNoDataText(getString(StringRes.no_chart_data));
        return chart;
    }

    @Override
    protected ChartReceiver createReceiver() {
        return new ChartReceiver() {
            @Override
            public IntentFilter createIntentFilter() {
                // An IntentFilter without actions matches no broadcast action, so the empty
                // onReceive below is not reached through this filter.
                return new IntentFilter();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
    }

    /**
     * A radar chart has no x viewport: it hands the position shared between the tabs on unchanged.
     */
    public static class AngleChart extends RadarChart implements ViewportSynchronizable {
        private final SharedPreferences preferences;

        public AngleChart(Context context) {
            super(context);
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void synchronizeViewport() {
            // Redrawing is all that happens, because there is no x range here to move to the
            // shared position.
            invalidate();
        }

        @Override
        public float getLowestVisibleX() {
            // Returns the stored shared position unchanged, or 0 while nothing has been stored
            // under this key.
            return preferences.getFloat("pref_key_chart_visiblex", 0f);
        }
    }
}
