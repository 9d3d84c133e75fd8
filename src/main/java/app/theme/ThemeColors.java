/*
 * Static helpers that resolve colors from theme attributes through Material's attribute resolver
 * and combine colors by alpha compositing.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeColors {
    public static int getThemeAttrColor(Context context, int identifier, int defaultColor) {
        // resolve returns null when the theme lacks the attribute, and then defaultColor is used;
        // otherwise typedValue.data holds the color int.
        TypedValue typedValue = MaterialAttributes.resolve(context, identifier);
        return typedValue != null ? typedValue.data : defaultColor;
    }

    /**
     * resolveOrThrow throws when the attribute cannot be resolved, with errorMessageComponent in
     * the message.
     */
    public static int getNamedColor(Context context, int identifier, String errorMessageComponent) {
        return MaterialAttributes.resolveOrThrow(context, identifier, errorMessageComponent);
    }

    public static int getViewColor(View anchor, int colorId) {
        return MaterialAttributes.resolveOrThrow(anchor, colorId);
    }

    public static int getViewThemeColor(View anchor, int themeAttribute, int defaultColor) {
        return getThemeAttrColor(anchor.getContext(), themeAttribute, defaultColor);
    }

    public static int mixColors(int firstColor, int secondColor) {
        // compositeColors draws its first argument over its second, so secondColor is laid on top
        // of firstColor.
        return ColorUtils.compositeColors(secondColor, firstColor);
    }

    public static int blendColors(int firstColor, int secondColor, float amount) {
        // amount scales only secondColor's alpha before compositing. With an opaque second color,
        // 0.5 gives alpha 128 (255 × 0.5, rounded), an even mix, and 0 gives back firstColor.
        // Above 1 the alpha can pass 255, which setAlphaComponent rejects.
        return mixColors(firstColor, ColorUtils.setAlphaComponent(secondColor, Math.round(Color.alpha(secondColor) * amount)));
    }

    public static int blendViewColors(View anchor, int firstColorId, int secondColorId, float amount) {
        return blendColors(getViewColor(anchor, firstColorId), getViewColor(anchor, secondColorId), amount);
    }
}
