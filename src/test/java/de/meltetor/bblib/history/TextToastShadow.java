/*
 * Robolectric shadow for Toast that puts the text into a view holding a TextView with id
 * android.R.id.message, so tests can read the text and colour HistoryGraphSeries gives it.
 */
package de.meltetor.bblib.history;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast.makeText gives a toast without a view. Below target SDK 30 Android gives it
 * a view holding the text in android.R.id.message, which HistoryGraphSeries colours; this shadow
 * adds such a view.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // Starts from the stock shadow's toast so that it is still recorded as shown; only the
        // view is added.
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        FrameLayout view = new FrameLayout(context);
        view.addView(message);
        toast.setView(view);
        return toast;
    }
}
