package app.base;

/**
 * The indexes 0 to 6 match the seven positions in rangePreference, so reordering that array changes
 * what every index refers to.
 */
public final class StyleableIds {

	// Indexes into rangePreference
	public static final int maxValue = 0;
	public static final int floatMaxValue = 1;
	public static final int minValue = 2;
	public static final int floatMinValue = 3;
	public static final int defaultRange = 4;
	public static final int rangeString = 5;
	public static final int showSign = 6;

	// Index into customViewPager
	public static final int swipeable = 0;

	// Styleable attribute arrays
	public static final int[] rangePreference = new int[] {
		2130969217,
		2130969218,
		2130969230,
		2130969231,
		2130969284,
		2130969602,
		2130969635
	};

	/**
	 * Holds one entry, so swipeable 0 is its only valid index.
	 */
	public static final int[] customViewPager = new int[] {
		2130969456
	};
}
