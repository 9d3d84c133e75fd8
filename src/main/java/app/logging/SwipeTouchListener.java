/*
 * Passes every touch event of a view to a GestureDetector whose listener decides, at the fling,
 * whether the gesture is a vertical swipe.
 */
package app.logging;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports vertical flings: a fling upwards calls onSwipeUp, one downwards
 * onSwipeDown. Subclasses override the one they need.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(final Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on the down event makes onTouch report it consumed, so the view
                // keeps getting the rest of the gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // There is no start point when the detector did not see the down event, so no
                // swipe is reported.
                if (e1 == null) {
                    return false;
                }
                final float diffY = e2.getY() - e1.getY();
                // Only a mainly vertical movement that is long and fast enough counts.
                if (Math.abs(diffY) <= Math.abs(e2.getX() - e1.getX()) || Math.abs(diffY) < SWIPE_DISTANCE
                        || Math.abs(velocityY) < SWIPE_VELOCITY) {
                    return false;
                }
                // Screen y grows downwards. A fling from y 400 to 250 gives -150, which passes the
                // 100 threshold and counts as up.
                if (diffY < 0) {
                    onSwipeUp();
                } else {
                    onSwipeDown();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The result tells the view whether the event was consumed: true for a down event and for
        // an accepted swipe.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
