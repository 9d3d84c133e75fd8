/*
 * Holds two integer constants named as view ids, for use at compile time.
 */
package layout;

public final class LayoutResIds {
    public static final int firstViewId = 2131361794;
    public static final int secondViewId = 2131361856;
}
