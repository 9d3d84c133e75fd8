/*
 * Check box that reads the Material check-box attributes and can tint its button from theme
 * colours. The constructor wraps the context with any theme overlay, applies an explicit
 * buttonTint if one is given and remembers the useMaterialThemeColors flag. onAttachedToWindow
 * then applies the theme tint list when the flag is set and no tint is present.
 * setUseMaterialThemeColors can switch the theme tint on or off later.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    /**
     * Order matters: ColorStateList uses the first row that matches the view's state, and each
     * row's index matches the colors slot filled in getMaterialThemeColorsTintList.
     */
    private static final int[][] THEME_TINT_STATES = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int DEFAULT_STYLE = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.checkboxStyle);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, DEFAULT_STYLE), attrs, defStyleAttr);

        // Uses the wrapped context so the styled attributes and theme colours resolve against the
        // overlay.
        context = getContext();

        // Values are looked up in attrs, then the defStyleAttr theme style, then DEFAULT_STYLE;
        // the TypedArray is recycled once both values are read.
        final TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEFAULT_STYLE);
        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
        }
        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }



    /**
     * Built on first use and cached in tintList, so theme changes made afterwards are not picked
     * up. Each colour lays a theme colour over colorSurface at the alpha shown.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int[][] states = THEME_TINT_STATES;
            int[] colors = new int[states.length];
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);

            // 100% alpha for the enabled checked state.
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1F);
            // 54% alpha for the enabled unchecked state.
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
            // 38% alpha for the disabled states.
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies theme colors only once the view is attached, and only while getButtonTintList returns null
        // for this view.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useMaterialThemeColors = useThemeColors;
        if (useThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        }else {
            // Turning off passes null rather than restoring the buttonTint attribute value read in the
            // constructor.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }


}
