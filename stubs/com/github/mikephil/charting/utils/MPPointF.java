// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Allocates on every call, unlike MPAndroidChart's pooled instances.
     */
    public static MPPointF getInstance(float x, float y) {
        return new MPPointF(x, y);
    }

    /** No pool here: a point given back is left to the garbage collector. */
    public static void recycleInstance(MPPointF instance) {
    }
}
