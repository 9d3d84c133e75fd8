/*
 * Holds two attribute-identifier arrays, each with its own int index constants. indexZero and
 * indexOne give positions 0 and 1 of the two-entry themeAttrIds. indexTwo through indexEight
 * restart at 0 and run to 6, one for each position of the seven-entry styleableAttrIds.
 */
package app.resources.ids;

public final class StyleableIds {
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int[] themeAttrIds =
            new int[] {
                    2130969081,
                    2130969436
            };
    public static final int indexTwo = 0;
    public static final int indexThree = 1;
    public static final int indexFour = 2;
    public static final int indexFive = 3;
    public static final int indexSix = 4;
    public static final int indexSeven = 5;
    public static final int indexEight = 6;
    public static final int[] styleableAttrIds =
            new int[] {
                    16842931,
                    2130969091,
                    2130969092,
                    2130969093,
                    2130969142,
                    2130969152,
                    2130969153
            };
}
