package app.base;

import de.meltetor.blue.battery.R;

/**
 * The indexes 0 to 6 match the seven positions in styleableAttrs, so reordering that array changes
 * what every index refers to.
 */
public final class StyleableIds {

	// Indexes into styleableAttrs
	public static final int firstIndex = 0;
	public static final int secondIndex = 1;
	public static final int thirdIndex = 2;
	public static final int fourthIndex = 3;
	public static final int fifthIndex = 4;
	public static final int sixthIndex = 5;
	public static final int seventhIndex = 6;

	// Index into extraAttrs
	public static final int defaultIndex = 0;

	// Styleable attribute arrays
	public static final int[] styleableAttrs = new int[] {
		2130969217,
		2130969218,
		2130969230,
		2130969231,
		2130969284,
		2130969602,
		2130969635
	};

	/**
	 * Holds one entry, so defaultIndex 0 is its only valid index.
	 */
	public static final int[] extraAttrs = new int[] {
		2130969456
	};
	public static final int minValue = R.styleable.RangePreference_minValue;
	public static final int maxValue = R.styleable.RangePreference_maxValue;
	public static final int showSign = R.styleable.RangePreference_showSign;
	public static final int floatMinValue = R.styleable.RangePreference_floatMinValue;
	public static final int floatMaxValue = R.styleable.RangePreference_floatMaxValue;
	public static final int defaultRange = R.styleable.RangePreference_defaultRange;
	public static final int rangeString = R.styleable.RangePreference_rangeString;
}
