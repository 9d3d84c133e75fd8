/*
 * Holds one integer constant, resId, for use as a compile-time value.
 */
package chart;

public final class ChartResIds {
    public static final int resId = 2131166029;
}
