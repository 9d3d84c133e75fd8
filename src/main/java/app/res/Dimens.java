/*
 * Copies Material Components' dialog inset dimension ids, one per side, so callers can read the
 * library defaults through short names.
 */
package app.res;

import com.google.android.material.R;

/**
 * Default dialog background insets, used where the dialog style sets none.
 */
public final class Dimens {
    public static final int insetStart = R.dimen.mtrl_alert_dialog_background_inset_start;
    public static final int insetTop = R.dimen.mtrl_alert_dialog_background_inset_top;
    public static final int insetEnd = R.dimen.mtrl_alert_dialog_background_inset_end;
    public static final int insetBottom = R.dimen.mtrl_alert_dialog_background_inset_bottom;
}
