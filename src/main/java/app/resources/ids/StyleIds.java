/*
 * Holds one style resource identifier as a compile-time int constant.
 */
package app.resources.ids;

public final class StyleIds {
    public static final int themeId = 2131821324;
}
