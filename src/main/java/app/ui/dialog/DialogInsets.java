/*
 * Works out dialog insets from theme attributes and wraps a background drawable in those insets.
 * getInsetsFromAttrs reads the start, top, end and bottom values, falls back to dimension
 * resources, and turns start and end into left and right for the layout direction. insetDrawable
 * applies the resulting Rect to a drawable.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.google.android.material.internal.ThemeEnforcement;

import app.res.Dimens;
import app.res.Styleables;

public class DialogInsets {
    @NonNull
    public static Rect getInsetsFromAttrs(
            @NonNull Context context, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        // With a null AttributeSet, the values come only from the theme attribute and the default
        // style given.
        TypedArray attributes =
                ThemeEnforcement.obtainStyledAttributes(
                        context, null, Styleables.dialogInsets, defStyleAttr, defStyleRes);
        // These defaults are used for any inset the styled attributes do not set.
        int insetStartDefault =
                context.getResources().getDimensionPixelSize(Dimens.insetStart);
        int insetTopDefault =
                context.getResources().getDimensionPixelSize(Dimens.insetTop);
        int insetEndDefault =
                context.getResources().getDimensionPixelSize(Dimens.insetEnd);
        int insetBottomDefault =
                context.getResources().getDimensionPixelSize(Dimens.insetBottom);
        int left =
                attributes.getDimensionPixelSize(
                        Styleables.dialogInsetStart, insetStartDefault);
        int top =
                attributes.getDimensionPixelSize(Styleables.dialogInsetTop, insetTopDefault);
        int right =
                attributes.getDimensionPixelSize(Styleables.dialogInsetEnd, insetEndDefault);
        int bottom =
                attributes.getDimensionPixelSize(Styleables.dialogInsetBottom, insetBottomDefault);
        // Recycled once all four values are read; the ints above stay valid after this.
        attributes.recycle();

        // Start and end are read into left and right, so under RTL they are swapped. Example:
        // start 24 and end 16 give left 16 and right 24. Below API 17 no swap happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (context.getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL) {
                int start = left;
                int end = right;

                left = end;
                right = start;
            }
        }

        return new Rect(left, top, right, bottom);
    }

    @NonNull
    public static InsetDrawable insetDrawable(
            @Nullable Drawable background, @NonNull Rect insets) {
        // The four Rect fields become the drawable's left, top, right and bottom insets;
        // background may be null.
        return new InsetDrawable(background,
                insets.left, insets.top, insets.right, insets.bottom);
    }
}
