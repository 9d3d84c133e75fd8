/*
 * Static helpers: hex text for bytes, a one-byte checksum for a serial frame, and a theme colour
 * lookup.
 */
package app.logging;

import android.content.Context;
import android.util.TypedValue;

public class AppUtils {

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte each : bytes) {
            // Two lowercase digits per byte; a negative byte such as -1 prints as "ff", not "-1".
            builder.append(String.format("%02x", each));
        }
        return builder.toString();
    }

    /**
     * Checksum of a 15-byte serial frame: the low byte of the sum of bytes 0 to 13.
     */
    public static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            // The bytes are signed, so the sum can go negative. A frame shorter than 14 bytes
            // throws ArrayIndexOutOfBoundsException.
            sum += frame[i];
        }
        // The cast keeps the low 8 bits, e.g. a sum of 300 gives 44.
        return (byte) sum;
    }

    public static int getThemeColor(Context context, int attrId) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrId, value, true);
        // When the attribute does not resolve, data keeps its initial 0.
        return value.data;
    }
}
