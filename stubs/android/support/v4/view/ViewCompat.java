// Stand-in for the old support library's ViewCompat (com.android.support:support-v4, not served): GraphView calls
// only this member of it, and the framework does the work since API 16.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
