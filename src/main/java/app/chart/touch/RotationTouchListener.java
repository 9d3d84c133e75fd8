/*
 * Turns touch drags on a pie or radar chart into rotation and keeps it spinning after release. A
 * move of more than 8 dp from the touch-down point switches from idle to rotating mode. From then
 * on, each move sets the rotation so the finger keeps the same angle on the chart. With drag
 * deceleration enabled, touch points are recorded with their angle and time, and on release
 * computeVelocity turns them into degrees per second. decelerate then advances and damps the
 * rotation on each call, requesting another frame until the speed drops below 0.001.
 */
package app.chart.touch;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.charts.PieRadarChartBase;

import java.util.ArrayList;

import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class RotationTouchListener extends ChartTouchListener<PieRadarChartBase<?>> {

    private MPPointF startPoint = MPPointF.getInstance(0, 0);
    private float startAngle = 0;

    /**
     * Recent (time, angle) pairs of the current gesture; cleared on touch-down and trimmed by
     * addSample.
     */
    private ArrayList<AngleSample> angleSamples = new ArrayList<>();

    /**
     * Together with angularVelocity, carries the fling between decelerate calls; a velocity of
     * zero means no fling is running.
     */
    private long lastFlingTime = 0;
    private float angularVelocity = 0;

    /**
     * Returns degrees per second, positive when the newest move did not lower the angle. Speed is
     * the angle change from the oldest to the newest sample over their time span: 10° at 0 ms and
     * 100° at 500 ms give 90 / 0.5 = 180. A zero span is replaced by 0.1 s so the division never
     * divides by zero.
     */
    private float computeVelocity() {
        if (angleSamples.isEmpty()) {
            return 0;
        }
        AngleSample first = angleSamples.get(0);
        AngleSample last = angleSamples.get(angleSamples.size() - 1);

        // Searches back from the newest sample for the latest one with a different angle, to find
        // the direction; if all angles match, it ends on the first sample.
        AngleSample beforeLast = first;
        for (int i = angleSamples.size() - 1; i >= 0; i--) {
            beforeLast = angleSamples.get(i);
            if (beforeLast.angle != last.angle) {
                break;
            }
        }

        float t = (last.timeMillis - first.timeMillis) / 1000f;
        if (t == 0) {
            t = 0.1f;
        }
        boolean clockDirection = (last.angle >= beforeLast.angle);
        // A jump of more than 270° between these two is read as crossing the 0/360 boundary, so
        // the direction is flipped.
        if (Math.abs(last.angle - beforeLast.angle) > 270) {
            clockDirection = !clockDirection;
        }
        // Unwraps across 0/360: first 350° and last 10° differ by 340°, so last becomes 370° and
        // the counted span is 20°. These writes change the stored samples themselves.
        if (last.angle - first.angle > 180) {
            first.angle += 360.0;
        } else if (first.angle - last.angle > 180) {
            last.angle += 360.0;
        }
        float v = Math.abs((last.angle - first.angle) / t);
        if (!clockDirection) {
            v = -v;
        }
        return v;
    }

    /**
     * Records the touch angle with the animation clock. The trimming loop runs size − 2 times, and
     * each pass drops the oldest sample if it is more than 1000 ms old, so at least two samples
     * remain once two exist.
     */
    private void addSample(float x, float y) {

        long now = AnimationUtils.currentAnimationTimeMillis();
        angleSamples.add(new AngleSample(now, mChart.getAngleForPoint(x, y)));

        // Remove samples older than one second
        for (int i = angleSamples.size(); i - 2 > 0; i--) {
            if (now - angleSamples.get(0).timeMillis > 1000) {
                angleSamples.remove(0);
            }
        }
    }

    private void clearSamples() {
        angleSamples.clear();
    }

    public RotationTouchListener(PieRadarChartBase<?> chart) {
        super(chart);
    }

    /**
     * Each call multiplies the speed by the chart's friction coefficient, then rotates by speed
     * times the seconds since the previous call. For example, 200°/s, coefficient 0.9 and 16 ms
     * give 180 × 0.016 = 2.88°. It requests another frame while |speed| ≥ 0.001, and otherwise
     * stops.
     */
    public void decelerate() {
        if (angularVelocity == 0) {
            return;
        }

        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        angularVelocity *= mChart.getDragDecelerationFrictionCoef();

        float timeInterval = (float)(currentTime - lastFlingTime) / 1000;
        mChart.setRotationAngle(mChart.getRotationAngle() + (angularVelocity * timeInterval));

        lastFlingTime = currentTime;

        if (Math.abs(angularVelocity) >= 0.001) {
            Utils.postInvalidateOnAnimation(mChart);
        } else {
            stopDeceleration();
        }
    }

    public void setStartAngle(float x, float y) {
        // Stores the offset so rotate() sets the rotation to getAngleForPoint(x, y) minus it; at the touch-down
        // point this gives back the current raw rotation angle.
        startAngle = mChart.getAngleForPoint(x, y) - mChart.getRawRotationAngle();
    }

    public void stopDeceleration() {
        angularVelocity = 0;
    }

    public void rotate(float x, float y) {
        mChart.setRotationAngle(mChart.getAngleForPoint(x, y) - startAngle);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        mLastGesture = ChartTouchListener.ChartGesture.LONG_PRESS;

        OnChartGestureListener l = mChart.getOnChartGestureListener();

        if (l != null) {
            l.onChartLongPressed(event);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        mLastGesture = ChartTouchListener.ChartGesture.SINGLE_TAP;

        OnChartGestureListener l = mChart.getOnChartGestureListener();

        if (l != null) {
            l.onChartSingleTapped(event);
        }

        if (!mChart.isHighlightPerTapEnabled()) {

            return false;

        } else {
            performHighlight(mChart.getHighlightByTouchPoint(event.getX(), event.getY()), event);
        }

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Events the gesture detector consumes, such as taps, return here before any rotation
        // handling.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (mChart.isRotationEnabled()) {

            float x = event.getX();
            float y = event.getY();

            // touch mode 0: idle, 6: rotating
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startAction(event);
                    // Touch-down cancels any running fling and starts a fresh sample list from
                    // this point.
                    stopDeceleration();
                    clearSamples();
                    if (mChart.isDragDecelerationEnabled()) {
                        addSample(x, y);
                    }
                    setStartAngle(x, y);
                    startPoint.x = x;
                    startPoint.y = y;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (mChart.isDragDecelerationEnabled()) {
                        addSample(x, y);
                    }

                    // Rotation starts only after the finger moves more than 8 dp, so small
                    // movement during a tap does not rotate; disableScroll stays in effect until
                    // enableScroll on release.
                    if (mTouchMode == 0 &&
                            ChartTouchListener.distance(x, startPoint.x, y, startPoint.y) > Utils.convertDpToPixel(8f)) {
                        mLastGesture = ChartTouchListener.ChartGesture.ROTATE;
                        mTouchMode = 6;
                        mChart.disableScroll();
                    } else if (mTouchMode == 6) {
                        rotate(x, y);
                        mChart.invalidate();
                    }

                    endAction(event);

                    break;

                case MotionEvent.ACTION_UP:

                    // On release the final point is added and the velocity computed; a non-zero
                    // result starts the fling by stamping its start time and requesting a frame.
                    if (mChart.isDragDecelerationEnabled()) {
                        stopDeceleration();
                        addSample(x, y);
                        angularVelocity = computeVelocity();
                        if (angularVelocity != 0) {
                            lastFlingTime = AnimationUtils.currentAnimationTimeMillis();
                            Utils.postInvalidateOnAnimation(mChart);
                        }
                    }

                    mChart.enableScroll();

                    mTouchMode = 0;

                    endAction(event);

                    break;
            }
        }

        // Returns true even when rotation is disabled, so the view keeps receiving the rest of the
        // gesture's events.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    private class AngleSample {
        public long timeMillis;
        public float angle;

        public AngleSample(long timeMillis, float angle) {
            this.timeMillis = timeMillis;
            this.angle = angle;
        }
    }

}
