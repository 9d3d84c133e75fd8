/*
 * Draws one stacked bar per history entry, setting the day's charge sources against internal use
 * and discharge, in Ah. Total-charge-only devices get two values: total charge and negated
 * discharge. Other devices get solar, external, optionally booster, then negated internal and
 * negated discharge. initChart decides the booster case from a per-device preference and builds a
 * matching custom legend. setupDataSets picks the colors and addHistoryEntry the values from the
 * same two checks, and MixChartMarker reorders the values before display.
 */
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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;

public class MixFragment extends BaseBarChartFragment {

    @Override
    protected String getFragmentLogTag() {
        return "MixFragment"; //$NON-NLS-1$
    }

    @Override
    public CharSequence getTitle() {
        return "Mix"; //$NON-NLS-1$
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FileLogger.debugFormat("MixFragment", "onCreateView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The base onCreateView runs before getView() is checked, and a non-null view is returned
        // as it is without making a new chart.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = getView();
        if (view != null) {
            FileLogger.debugFormat("MixFragment", "onCreateView() - returning already existing View"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return view;
        }

        FileLogger.debugFormat("MixFragment", "createView() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        BaseHistoryBarChart chart = new BaseHistoryBarChart(getContext(), device) {

            // This flag is set only in initChart, and only when the device is not
            // total-charge-only. setupDataSets and addHistoryEntry branch on it, so until initChart
            // has run it stays false and the booster value is left out of entries.
            private boolean boosterConnected;

            @Override
            protected String getLogTag() {
                return "MixFragment"; //$NON-NLS-1$
            }

            @Override
            protected MarkerView getChartMarkerView() {
                // MixChartMarker reorders the 2, 4 or 5 values that addHistoryEntry produces
                // before they are shown with the unit Ah.
                return new MixChartMarker(this, getContext(), ChartSettings.markerLayout, "Ah");
            }

            @Override
            protected void initChart() {
                // The base setup runs first, and the custom legend is then applied on top of it.
                super.initChart();
                List<LegendEntry> legendEntries = new ArrayList<>();

                // Total-charge-only devices get a two-entry legend whose colors match the two data
                // set colors: light green for total charge, red for discharge.
                if (MixFragment.this.device.isTotalChargeOnly()) {
                    int[] colors = new int[] {
                            Color.parseColor("#ff88cc00"), //$NON-NLS-1$ light green
                            Color.parseColor("#ffe72335"), // red
                    };
                    String[] labels = new String[] {
                            MixFragment.this.getString(StringRes.totalCharge),
                            MixFragment.this.getString(StringRes.discharge)
                    };
                    for (int i = 0; i < colors.length; i++) {
                        String label = labels[i];
                        int color = colors[i];
                        legendEntries.add(new LegendEntry(
                                label, Legend.LegendForm.DEFAULT, getTextSize(), 0, null, color));
                    }
                } else {
                    // The key joins a fixed prefix and the device address, so each device keeps
                    // its own booster setting, and a missing key counts as no booster. The value
                    // is read only here, so a changed preference takes effect the next time
                    // initChart runs.
                    this.boosterConnected = this.prefs.getBoolean(
                    "BOOSTER_CONNECTED_" + MixFragment.this.device.getAddress(), false); //$NON-NLS-1$

                    // Colors pair with labels by index, so both arrays keep five items in the same
                    // order. The legend order differs from the stack order in setupDataSets, but
                    // each label's color matches its stack color.
                    int[] colors = new int[] {
                            Color.parseColor("#ff88cc00"), //$NON-NLS-1$ light green
                            Color.parseColor("#ff669900"), // dark green
                            Color.parseColor("#ff446600"), // dark green
                            Color.parseColor("#ff800000"), // dark red
                            Color.parseColor("#ffe72335"), // red
                    };
                    String[] labels = new String[] {
                            "Booster",
                            MixFragment.this.getString(StringRes.externalCharge),
                            MixFragment.this.getString(StringRes.solarCharge),
                            MixFragment.this.getString(StringRes.discharge),
                            MixFragment.this.getString(StringRes.internalCharge)
                    };
                    for (int i = 0; i < colors.length; i++) {
                        String label = labels[i];
                        int color = colors[i];
                        legendEntries.add(new LegendEntry(
                                label, Legend.LegendForm.DEFAULT, getTextSize(), 0, null, color));
                    }
                    // Removing index 0 relies on "Booster" being first in both arrays, and it
                    // leaves four entries that match the four-value stack.
                    if (!this.boosterConnected) {
                        // no booster connected: drop its legend entry
                        legendEntries.remove(0);
                    }
                }
                // setCustom replaces the automatically built legend with this list, so any new
                // stack segment needs a matching entry here.
                getLegend().setCustom(legendEntries);
            }


            @Override
            protected void setupDataSets() {
                FileLogger.debugFormat("MixFragment", "setupDataSets() - "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                // The branch order must match addHistoryEntry: the total-charge-only check first,
                // then the booster flag.
                if (MixFragment.this.device.isTotalChargeOnly()) {
                    // Two colors serve the two values, combinedCharge and -discharge: light green
                    // above zero, red below.
                    createDataSet(
                            "Ah",
                            YAxis.AxisDependency.RIGHT,
                            false,
                            5)
                            .setColors( //
                                    Color.parseColor("#ff88cc00"), //$NON-NLS-1$
                                    Color.parseColor("#ffe72335"));
                } else if (this.boosterConnected) {
                    // Five colors for solar, external, booster, -internal and -discharge, in the
                    // order addHistoryEntry passes them.
                    createDataSet(
                            "Ah",
                            YAxis.AxisDependency.RIGHT,
                            false,
                            5)
                            .setColors( //
                                    Color.parseColor("#ff446600"), //$NON-NLS-1$
                                    Color.parseColor("#ff669900"), // dark green
                                    Color.parseColor("#ff88cc00"), // light green
                                    Color.parseColor("#ffe72335"), // red
                                    Color.parseColor("#ff800000"));// dark red
                } else {
                    // Four colors for solar, external, -internal and -discharge, with the booster
                    // color dropped.
                    createDataSet(
                            "Ah",
                            YAxis.AxisDependency.RIGHT,
                            false,
                            5)
                            .setColors( //
                                    Color.parseColor("#ff446600"), //$NON-NLS-1$
                                    Color.parseColor("#ff669900"), // dark green
                                    Color.parseColor("#ffe72335"), // red
                                    Color.parseColor("#ff800000"));// dark red
                }
            }

            @Override
            public boolean addHistoryEntry(HistoryEntry entry) {
                // All six readings are fetched up front, whichever branch later uses them.
                float solar = entry.getSolarChargeAh();
                float external = entry.getExternalChargeAh();
                float booster = entry.getBoosterChargeAh();
                float computed = entry.getComputedSocAh();
                float discharge = entry.getDischargeAh();
                float combinedCharge = entry.getTotalChargeAh();
                // Internal is computed minus discharge, so 30 and 10 give 20, which is later
                // stacked as -20.
                float internal = computed - discharge;

                if (MixFragment.this.device.isTotalChargeOnly()) {
                    // A total charge of 12 and a discharge of 10 become 12 and -10, so charge
                    // rises above the axis and discharge drops below it.
                    return addEntry(entry.getEntryTime(), combinedCharge, -discharge);
                } else if (this.boosterConnected) {
                    // With a booster, its value goes in third, between external and -internal, giving
                    // five values. Without a booster there are four.
                    return addEntry(entry.getEntryTime(), solar, external, booster, -internal, -discharge);
                } else {
                    // Charges go in positive, internal and discharge negated: solar 5, external 3, internal
                    // 20 and discharge 10 give 5, 3, -20, -10.
                    return addEntry(entry.getEntryTime(), solar, external, -internal, -discharge);
                }
            }
        };

        FileLogger.debugFormat("MixFragment", "onCreateView() - finished"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // setChart hands the chart to the base fragment, and the same object is returned as the
        // fragment's view.
        setChart(chart);

        return chart;
    }
}
