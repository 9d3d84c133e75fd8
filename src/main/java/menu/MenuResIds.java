/*
 * Holds three integer constants named as resource ids, for use at compile time.
 */
package menu;

public final class MenuResIds {
    public static final int firstResId = 2131296503;
    public static final int secondResId = 2131296800;
    public static final int thirdResId = 2131296905;
}
