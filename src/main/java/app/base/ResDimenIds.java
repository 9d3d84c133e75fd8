package app.base;

/**
 * Compile-time constant copied into callers, so changing it needs callers rebuilt.
 */
public final class ResDimenIds {

	// Resource ID
	public static final int dimenId = 2131165671;
}
