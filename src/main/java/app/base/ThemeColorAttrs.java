/*
 * Unlike AttrIds, both values are literal numbers, so they stay fixed even when the generated
 * resource ids change.
 */
package app.base;

/**
 * Compile-time int constants are copied into callers, so a changed value takes effect only after
 * callers are rebuilt.
 */
public final class ThemeColorAttrs {

	public static final int chartHoleColor = 2130968645;
	public static final int chartTextColor = 2130968800;
}
