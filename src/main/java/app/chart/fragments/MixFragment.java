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
import de.meltetor.bblib.charts.history.BaseHistoryBarChart;
import de.meltetor.bblib.charts.BaseBarChartFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacked bar chart, in Ah, of where the charge came from and where it went per history entry. Its
 * layout depends on whether the device reports only total charge and whether a booster is
 * connected.
 */
public class MixFragment extends BaseBarChartFragment {

    @Override
    protected String getLogTag2() {
        return "MixFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "Mix"; //$NON-NLS-1$
    }

    @Override
    public View y0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("MixFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        super.y0(inflater, container, savedInstanceState);

        View view = Z();
        if (view != null) {
            FileLogger.debugFormat("MixFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("MixFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryBarChart chart = new BaseHistoryBarChart(w(), device) {

            // This flag is set only in initChart2, and only when the device is not
            // total-charge-only. refreshData and shouldAddEntry branch on it, so until initChart2
            // has run it stays false and the booster value is left out of entries.
            private boolean boosterConnected;

            @Override
            protected String getLogTag() {
                return "MixFragment"; //$NON-NLS-1$
            }

            @Override
            protected c1.h_2 getChartMarkerView() {
                return new MixChartMarker(this, getContext(), ChartSettings.markerLayout, "Ah");
            }

            @Override
            protected void initChart2() {
                super.initChart2();
                List<c1.f_2> legendEntries = new ArrayList<>();

                if (MixFragment.this.device.isTotalChargeOnly()) {
                    // colors and labels are read by the same index, so both arrays must keep the
                    // same length and order.
                    int[] colors = new int[] {
                            Color.parseColor("#ff88cc00"), //$NON-NLS-1$ light green
                            Color.parseColor("#ffe72335"), // red
                    };
                    String[] labels = new String[] {
                            MixFragment.this.W(StringRes.totalCharge),
                            MixFragment.this.W(StringRes.discharge)
                    };
                    for (int i = 0; i < colors.length; i++) {
                        String label = labels[i];
                        int color = colors[i];
                        legendEntries.add(new c1.f_2(
                                label, c1.e_2.c_2.DEFAULT, getTextSize(), 0, null, color));
                    }
                } else {
                    // The preference key is per device, and a missing key counts as no booster
                    // connected.
                    this.boosterConnected = this.prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + MixFragment.this.device.getId(), false); //$NON-NLS-1$

                    int[] colors = new int[] {
                            Color.parseColor("#ff88cc00"), //$NON-NLS-1$ light green
                            Color.parseColor("#ff669900"), // dark green
                            Color.parseColor("#ff446600"), // dark green
                            Color.parseColor("#ff800000"), // dark red
                            Color.parseColor("#ffe72335"), // red
                    };
                    // "Booster" is a literal rather than a string resource. It must stay at index
                    // 0, because remove(0) below drops exactly that entry.
                    String[] labels = new String[] {
                            "Booster",
                            MixFragment.this.W(StringRes.externalCharge),
                            MixFragment.this.W(StringRes.solarCharge),
                            MixFragment.this.W(StringRes.discharge),
                            MixFragment.this.W(StringRes.internalCharge)
                    };
                    for (int i = 0; i < colors.length; i++) {
                        String label = labels[i];
                        int color = colors[i];
                        legendEntries.add(new c1.f_2(
                                label, c1.e_2.c_2.DEFAULT, getTextSize(), 0, null, color));
                    }
                    if (!this.boosterConnected) {
                        // no booster connected: drop its legend entry
                        legendEntries.remove(0);
                    }
                }
                getLegend().H(legendEntries);
            }


            @Override
            protected void refreshData() {
                FileLogger.debugFormat("MixFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // The branch order must match shouldAddEntry: the total-charge-only check first,
                // then the booster flag.
                if (MixFragment.this.device.isTotalChargeOnly()) {
                    createDataSet(
                            "Ah",
                            c1.j_2.a_2.RIGHT,
                            false,
                            5)
                            .Q0( //
                                    Color.parseColor("#ff88cc00"), //$NON-NLS-1$
                                    Color.parseColor("#ffe72335"));
                } else if (this.boosterConnected) {
                    createDataSet(
                            "Ah",
                            c1.j_2.a_2.RIGHT,
                            false,
                            5)
                            .Q0( //
                                    Color.parseColor("#ff446600"), //$NON-NLS-1$
                                    Color.parseColor("#ff669900"), // dark green
                                    Color.parseColor("#ff88cc00"), // light green
                                    Color.parseColor("#ffe72335"), // red
                                    Color.parseColor("#ff800000"));// dark red
                } else {
                    createDataSet(
                            "Ah",
                            c1.j_2.a_2.RIGHT,
                            false,
                            5)
                            .Q0( //
                                    Color.parseColor("#ff446600"), //$NON-NLS-1$
                                    Color.parseColor("#ff669900"), // dark green
                                    Color.parseColor("#ffe72335"), // red
                                    Color.parseColor("#ff800000"));// dark red
                }
            }

            @Override
            public boolean shouldAddEntry(HistoryEntry entry) {
                float s = entry.getSolarChargeAh();
                float a = entry.getExternalChargeAh();
                float booster = entry.getBoosterChargeAh();
                float computed = entry.getComputedSocAh();
                float discharge = entry.getDischargeAh();
                float combinedCharge = entry.getTotalChargeAh();
                // internal is the computed SOC minus the discharge: computed 30 and discharge 10
                // give internal 20.
                float internal = computed - discharge;

                if (MixFragment.this.device.isTotalChargeOnly()) {
                    // Only two values here: total charge as positive and discharge as negative, so
                    // 12 and 10 go in as 12 and -10.
                    return addEntry2(entry.getEntryTime(), combinedCharge, -discharge);
                } else if (this.boosterConnected) {
                    // With a booster, its value goes in third, between a and -internal, giving
                    // five values. Without a booster there are four.
                    return addEntry2(entry.getEntryTime(), s, a, booster, -internal, -discharge);
                } else {
                    // Charges go in positive, internal and discharge negated: s 5, a 3, internal
                    // 20 and discharge 10 give 5, 3, -20, -10.
                    return addEntry2(entry.getEntryTime(), s, a, -internal, -discharge);
                }
            }
        };

        FileLogger.debugFormat("MixFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        setChart(chart);

        return chart;
    }
}
