/*
 * Shows two confirmation dialogs, one asking for a donation and one asking for a rating. Each
 * builds a cancelable dialog and gives one shared click listener to both buttons. The listener
 * acts only on the positive button, where it starts a view intent for a fixed web address. The
 * negative button and cancelling just close the dialog. The resource variant turns a title id into
 * text and then shows the rating dialog.
 */
package app.logging;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.base.StringRes;

public class AppDialogs {
    public static void showDonateDialog(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(StringRes.donateTitle);
        builder.setMessage(StringRes.donateMessage);
        // One listener serves both buttons, so it checks which one was pressed; the negative
        // button falls through and the dialog closes with no further action.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://paypal.me/exampledonations?locale.x=de_DE"));
                    // Uses the context that was passed in, which also owns the dialog, to open the
                    // address in whatever app handles view intents.
                    context.startActivity(i);
                }
            }
        };
        builder.setPositiveButton(StringRes.donateConfirm, listener);
        builder.setNegativeButton(StringRes.donateCancel, listener);
        builder.setCancelable(true);
        builder.show();
    }
    /**
     * Turns the title resource into text and hands it to showRateDialog; an id with no string
     * resource makes getString throw Resources.NotFoundException.
     */
    public static void showDialogResource(final Context context, final int titleResId) {
        showRateDialog(context, context.getString(titleResId));
    }
    public static void showRateDialog(final Context context, final CharSequence title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(StringRes.rateMessage);
        // Same structure as the donation listener, but the positive button opens the app's store
        // page.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent i = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.batteryapp"));
                    context.startActivity(i);
                }
            }
        };
        builder.setPositiveButton(StringRes.rateConfirm, listener);
        builder.setNegativeButton(StringRes.rateCancel, listener);
        builder.setCancelable(true);
        builder.show();
    }
}
