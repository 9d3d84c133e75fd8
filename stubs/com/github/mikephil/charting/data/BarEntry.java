// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.data;

/** A bar, or a stack of bar parts whose y is their sum. */
public class BarEntry extends Entry {
    private final float[] mYVals;
    private float mPositiveSum;
    private float mNegativeSum;

    public BarEntry(float x, float y) {
        super(x, y);
        mYVals = null;
    }

    public BarEntry(float x, float[] vals) {
        // Null vals throw a NullPointerException here, while MPAndroidChart counts their sum as 0.
        super(x, sum(vals));
        mYVals = vals;
        for (float v : vals) {
            if (v < 0) {
                mNegativeSum -= v;
            } else {
                mPositiveSum += v;
            }
        }
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }

    /** The stack values, or null for a single bar. */
    public float[] getYVals() {
        return mYVals;
    }

    public boolean isStacked() {
        return mYVals != null;
    }

    public float getPositiveSum() {
        return mPositiveSum;
    }

    /** Sum of the negative stack values, as a positive number. */
    public float getNegativeSum() {
        return mNegativeSum;
    }
}
