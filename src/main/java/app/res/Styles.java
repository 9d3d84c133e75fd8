/*
 * Re-exports the Material Components alert dialog style id so dialog code need not import the
 * library's R.
 */
package app.res;

import com.google.android.material.R;

/**
 * Default style of the dialogs built by MaterialDialogBuilder.
 */
public final class Styles {
    public static final int dialogStyle = R.style.MaterialAlertDialog_MaterialComponents;
}
