/*
 * Holds one fixed integer id as a compile-time constant.
 */
package app.ids;

public final class LayoutIds {
    public static final int customDialogTitle = 2130969359;
}
