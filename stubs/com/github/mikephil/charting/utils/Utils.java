// Stand-in for MPAndroidChart (not served by Maven Central): only what this app calls.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.view.View;

public final class Utils {

    private Utils() {
    }

    /**
     * Uses the system display metrics, so it needs no Utils.init(Context), unlike MPAndroidChart,
     * which returns dp unchanged until init has been called.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** Point at the given distance from center in the direction of angle (degrees, clockwise from 3 o'clock). */
    public static void getPosition(MPPointF center, float dist, float angle, MPPointF outputPoint) {
        double rad = Math.toRadians(angle);
        outputPoint.x = (float) (center.x + dist * Math.cos(rad));
        outputPoint.y = (float) (center.y + dist * Math.sin(rad));
    }

    public static double nextUp(double d) {
        return Math.nextUp(d);
    }

    /** Rounds to one significant digit, e.g. 0.0234 to 0.02 and 270 to 300. */
    public static float roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) {
            return 0;
        }
        int exponent = (int) Math.floor(Math.log10(Math.abs(number)));
        double magnitude = Math.pow(10, exponent);
        return (float) (Math.round(number / magnitude) * magnitude);
    }

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
