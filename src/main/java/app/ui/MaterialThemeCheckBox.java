package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.h_2;
import androidx.core.widget.d_2;

import b2.c_2;

import com.google.android.material.internal.p_2;

import layout.b_2;
import layout.k_2;
import layout.l_2;

public class MaterialThemeCheckBox extends h_2 {
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    /**
     * Order must match the colors array indices below; ColorStateList picks the first state set
     * that matches, so each row is tested before the rows after it.
     */
    private static final int[][] THEME_TINT_STATES = new int[][]{new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked}, new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int DEFAULT_STYLE = k_2.p;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.e);
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(g2.a_2.c(context, attrs, defStyleAttr, DEFAULT_STYLE), attrs, defStyleAttr);

        // Re-read so the attributes are taken from the context the view actually holds, which is
        // the one passed to super rather than the caller's.
        context = getContext();

        final TypedArray a = p_2.h(context, attrs, l_2.T1, defStyleAttr, DEFAULT_STYLE);
        if (a.hasValue(l_2.U1)) {
            d_2.c(this, c_2.a(context, a, l_2.U1));
        }
        useMaterialThemeColors = a.getBoolean(l_2.V1, false);
        a.recycle();
    }



    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached; later theme changes are not picked up by this instance.
        if (tintList == null) {
            int[][] states = THEME_TINT_STATES;
            int[] colors = new int[states.length];
            int colorControlActivated = u1.a_2.c(this, b_2.h);
            int colorOnSurface = u1.a_2.c(this, b_2.m);
            int colorSurface = u1.a_2.c(this, b_2.j);

            // 100% alpha for the enabled checked state.
            colors[0] = u1.a_2.f(colorOnSurface, colorControlActivated, 1F);
            // 54% alpha for the enabled unchecked state.
            colors[1] = u1.a_2.f(colorOnSurface, colorSurface, 0.54F);
            // 38% alpha for the disabled states.
            colors[2] = u1.a_2.f(colorOnSurface, colorSurface, 0.38F);
            colors[3] = u1.a_2.f(colorOnSurface, colorSurface, 0.38F);
            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Applies theme colors only once the view is attached, and only while d_2.b returns null
        // for this view.
        if (useMaterialThemeColors && d_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useThemeColors) {
        this.useMaterialThemeColors = useThemeColors;
        if (useThemeColors) {
            d_2.c(this, getMaterialThemeColorsTintList());
        }else {
            // Turning off passes null rather than restoring the U1 attribute value read in the
            // constructor.
            d_2.c(this, null);
        }
    }


}
