// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One row below the content: a coloured square and the label of each entry. */
public class Legend extends ComponentBase {

    public enum LegendForm {
        NONE, DEFAULT
    }

    private LegendEntry[] mCustom;
    private LegendEntry[] mExtra = new LegendEntry[0];
    private float mFormSize = Utils.convertDpToPixel(8f);

    /** Replaces the entries taken from the data sets. */
    public void setCustom(List<LegendEntry> entries) {
        mCustom = entries.toArray(new LegendEntry[0]);
    }

    public void setCustom(LegendEntry[] entries) {
        mCustom = entries;
    }

    /** Entries shown after those of the data sets (or the custom ones). */
    public void setExtra(LegendEntry[] entries) {
        mExtra = entries == null ? new LegendEntry[0] : entries;
    }

    /** Size in dp. */
    public void setFormSize(float size) {
        mFormSize = Utils.convertDpToPixel(size);
    }

    public float getFormSize() {
        return mFormSize;
    }

    /** The custom entries, else one per data set (one per stack for stacked bars), then the extra ones. */
    public List<LegendEntry> getEntries(ChartData<?> data) {
        List<LegendEntry> entries = new ArrayList<>();
        if (mCustom != null) {
            entries.addAll(Arrays.asList(mCustom));
        } else if (data != null) {
            for (IDataSet<?> set : data.getDataSets()) {
                if (set instanceof IBarDataSet && ((IBarDataSet) set).isStacked()) {
                    String[] labels = ((IBarDataSet) set).getStackLabels();
                    for (int i = 0; i < ((IBarDataSet) set).getStackSize(); i++) {
                        // No extra entry follows the stacks here, while MPAndroidChart adds one
                        // with the set's label and no form.
                        entries.add(new LegendEntry(labels[i % labels.length], LegendForm.DEFAULT,
                                Float.NaN, Float.NaN, null, set.getColor(i)));
                    }
                } else {
                    // A pie set also gets a single entry here, while MPAndroidChart gives it one
                    // entry per slice.
                    entries.add(new LegendEntry(set.getLabel(), LegendForm.DEFAULT, Float.NaN, Float.NaN,
                            null, set.getColor()));
                }
            }
        }
        entries.addAll(Arrays.asList(mExtra));
        return entries;
    }
}
