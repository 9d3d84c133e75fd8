package app.base;

/**
 * Compile-time int constants are copied into callers, so a changed value takes effect only after
 * callers are rebuilt.
 */
public final class ResIdsPair {

	public static final int firstId = 2130968645;
	public static final int secondId = 2130968800;
}
