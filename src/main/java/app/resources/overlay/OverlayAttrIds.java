/*
 * Holds a one-entry attribute-identifier array and the index 0 into it.
 */
package app.resources.overlay;

public final class OverlayAttrIds {
    public static final int indexZero = 0;
    public static final int[] overlayAttrIds =
            new int[] {
                    2130969455
            };
}
