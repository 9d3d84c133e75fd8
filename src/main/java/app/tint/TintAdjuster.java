/*
 * Tints surface-coloured backgrounds by elevation in the style of Material elevation overlays. The
 * constructor reads from the theme whether overlays are enabled, the overlay colour and the
 * surface colour, and it also records the screen density. apply mixes the overlay colour into any
 * colour equal to the surface colour, ignoring alpha, with an alpha that grows with elevation. Any
 * other colour, and every colour when overlays are disabled, is returned unchanged.
 */
package app.tint;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class TintAdjuster {
    private final boolean enabled;
    private final int overlayColor;
    private final int targetColor;
    private final float density;

    public TintAdjuster(Context context){
        this.enabled  = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.targetColor = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        this.density= context.getResources().getDisplayMetrics().density;
    }

    private boolean isTargetColor(int color) {
        // Compares with alpha forced to opaque, so a translucent surface colour still counts as
        // the surface colour.
        return ColorUtils.setAlphaComponent(color, 0xFF) == targetColor;
    }
    // Overlay alpha grows logarithmically with the density-independent value, capped at 1.
    public float alphaFor(float dp){
        if(density <= 0 || dp <= 0) return 0f;
        // With density 2 and dp 4, x is 2, log1p gives about 1.099, and the alpha is (2 + 4.94) /
        // 100, about 0.069.
        float x = dp / density ;
        float l = (float)Math.log1p(x);
        return Math.min((2f + 4.5f*l) / 100f, 1f);
    }
    public int blend(int color, float dp){
        float a = alphaFor(dp);
        int color_alpha = Color.alpha(color);
        // The overlay is layered onto the colour made opaque, and the colour's original alpha is
        // then put back, so translucency is kept.
        return ColorUtils.setAlphaComponent(MaterialColors.layer(
                ColorUtils.setAlphaComponent(color, 0xFF),
                overlayColor,
                a), color_alpha);
    }
    public int apply(int color, float dp){
        return enabled && isTargetColor(color) ? blend(color, dp) : color;
    }
    public boolean isEnabled(){
        return enabled;
    }
}
