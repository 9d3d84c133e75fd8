/*
 * Re-exports Material's MaterialAlertDialog styleable array and the positions of the four
 * background inset attributes within it. The positions are valid only for a TypedArray read with
 * dialogInsets itself.
 */
package app.res;

import com.google.android.material.R;

/**
 * The dialog style's background inset attributes and their indexes.
 */
public final class Styleables {
    public static final int[] dialogInsets = R.styleable.MaterialAlertDialog;
    public static final int dialogInsetStart = R.styleable.MaterialAlertDialog_backgroundInsetStart;
    public static final int dialogInsetTop = R.styleable.MaterialAlertDialog_backgroundInsetTop;
    public static final int dialogInsetEnd = R.styleable.MaterialAlertDialog_backgroundInsetEnd;
    public static final int dialogInsetBottom = R.styleable.MaterialAlertDialog_backgroundInsetBottom;
}
