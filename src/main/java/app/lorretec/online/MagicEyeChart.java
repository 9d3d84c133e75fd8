package app.lorretec.online;

import com.github.mikephil.charting.animation.Easing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import app.base.BleDevice;
import app.base.ColorResIds;
import app.base.ThemeColorAttrs;
import app.base.ViewIds;

import app.logging.AppUtils;
import app.logging.FileLogger;

import java.util.ArrayList;

import androidx.core.content.res.ResourcesCompat;

/**
 * Gauge drawn as a two-slice pie. The hole size and the spin follow the value, and the slice
 * colours switch at the user's discharge limit. It listens to preferences so that limit stays
 * current.
 */
public class MagicEyeChart  implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private final int holeColor;
    private final ArrayList<Integer> normalColors;
    private final ArrayList<Integer> lowColors;
    private final PieChart pieChart;
    private final TextView valueText;
    private final View container;
    protected SharedPreferences prefs;
    private int dischargeLimit;
    private PieDataSet dataSet;
    private ArrayList<PieEntry> entries;


    public MagicEyeChart(Activity thisActivity, BleDevice device) {
        pieChart = thisActivity.findViewById(ViewIds.magicEyePieChart);
        container = thisActivity.findViewById(ViewIds.magicEyeContainer);
        valueText = thisActivity.findViewById(ViewIds.magicEyeValueText);
        normalColors = new ArrayList<>();
        normalColors.add(ResourcesCompat.getColor(thisActivity.getResources(), ColorResIds.chartFirstColor, null));
        normalColors.add(ResourcesCompat.getColor(thisActivity.getResources(), ColorResIds.chartRemainderColor, null));
        lowColors = new ArrayList<>();
        lowColors.add(ResourcesCompat.getColor(thisActivity.getResources(), ColorResIds.chartAlternateColor, null));
        lowColors.add(ResourcesCompat.getColor(thisActivity.getResources(), ColorResIds.chartRemainderColor, null));
        holeColor = AppUtils.getThemeColor(thisActivity, ThemeColorAttrs.chartHoleColor);

        prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        // Registered so that changes to the discharge limit apply while the chart is shown.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Falls back to 1 when the setting has never been stored.
        dischargeLimit = prefs.getInt("pref_key_device_bb_user_settings_DischargeLimitPercent", 1);
    }

    // demo data;
    private void fillRandomData(int range, float mult) {
        // NOTE: The order of the entries when being added to the entries array determines their position around the center of the chart.
        entries = new ArrayList<>();
        for (int i = 0; i < range; i++) {
            // Each slice gets a value between mult/5 and 1.2*mult, so none is zero. For example,
            // mult 100 gives 20 to 120.
            float val = (float) (Math.random() * mult + mult / 5);
            entries.add(new PieEntry(val));
        }
        dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);
        dataSet.setHighlightEnabled(false);
        dataSet.setColors(normalColors);
        PieData data = new PieData(dataSet);
        pieChart.setData(data);
    }

    /**
     * Requires setupPieChart to have run first, because entries and dataSet are created there. A
     * null value or percent leaves the chart untouched.
     */
    public void updateChart(Double value, Double percent) {
        if (value == null || percent == null) return;
        entries.clear();
        pieChart.setVisibility(View.VISIBLE);
        container.setVisibility(View.VISIBLE);
        // intValue truncates, so 19.9 counts as 19. Values at or above the limit keep
        // normalColors; values below it use lowColors.
        if (percent.intValue() >= dischargeLimit) {
            dataSet.setColors(normalColors);
        } else {
            dataSet.setColors(lowColors);
        }
        // setHoleRadius takes percent of the pie radius, so the base is 100 percent less 5.
        float baseRadius = 100 - 5;
        double angle;
        // tanh squashes value into (-1, 1). Nonzero results smaller than 2/60 are raised to that
        // size. The final angle is spinFraction * 1440 degrees: value 30 gives about 1097, and the
        // minimum is 48.
        double spinFraction = Math.tanh(value / 30);
        if (Math.abs(spinFraction) < 2f / 60 && spinFraction != 0)
            spinFraction = spinFraction < 0 ? (-2f / 60) : (2f / 60); // set a minimum movement
        angle = spinFraction * 2 * 720;
        // Ranges from 5 up to baseRadius + 5. A larger |value| gives a larger radius and therefore
        // a smaller hole.
        float radius = (float) Math.tanh(Math.abs(value) / 30) * baseRadius + 5;
        // Maps 0..100 onto 1..99 so both slices stay visible. For example, 0 gives 1, 50 gives 50,
        // and 100 gives 99.
        float newPercent = percent.floatValue() * 0.98f + 1f;
        entries.add(new PieEntry(newPercent));
        entries.add(new PieEntry(100f - newPercent));

        pieChart.notifyDataSetChanged();
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleRadius(100 - radius);
        pieChart.setTransparentCircleRadius(0);
        pieChart.setTransparentCircleAlpha(255);

        // create text
        valueText.setText(String.format("%3.0f%%", percent));

        // A fresh PieData is built around the refilled entries before it is handed to the chart.
        PieData data = new PieData(dataSet);
        pieChart.setData(data);

        // The spin starts from the current rotation, so successive updates accumulate. With
        // animation off, the rotation never changes.
        float oldRotation = pieChart.getRotationAngle();
        // OPTIONAL: Animate the pie chart
        if (prefs.getBoolean("pref_key_animate_magic_eye", true)) {
            pieChart.spin(2000, oldRotation, oldRotation + (float) angle, Easing.Linear);
        }
    }


    /**
     * Sets the fixed appearance and seeds two placeholder slices. It must run before updateChart.
     */
    public void setupPieChart() {
        FileLogger.debugFormat("MagicEye", "setupPieChart()");
        pieChart.setHighlightPerTapEnabled(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(holeColor);
        pieChart.setHoleRadius(58f);

        pieChart.setTransparentCircleRadius(0);
        pieChart.setTransparentCircleAlpha(255);

        pieChart.setRotationAngle(0);

        pieChart.getLegend().setEnabled(false);
        pieChart.getDescription().setEnabled(false);

        pieChart.setDrawEntryLabels(false);
        pieChart.setUsePercentValues(true);

        // Set initial data
        fillRandomData(2, 100);
        pieChart.highlightValues(null);
        pieChart.invalidate();


        FileLogger.debugFormat("MagicEye", "setupPieChart() - finished");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the discharge limit is cached. The animation preference is read on every update.
        if ("pref_key_device_bb_user_settings_DischargeLimitPercent".equals(key)) {
            dischargeLimit = prefs.getInt("pref_key_device_bb_user_settings_DischargeLimitPercent", 1);
        }
    }
}
