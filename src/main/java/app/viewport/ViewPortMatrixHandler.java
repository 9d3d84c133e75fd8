/*
 * Holds a chart's transform matrix and content rectangle, and clamps zoom and pan to configured
 * limits. The rectangle is stored in view pixels but set from edge insets. setViewSize keeps the
 * current insets and recomputes right and bottom for the new size. fitMatrixToBounds is the
 * central step: it reads scale and translation from a matrix, clamps them, caches them in fields
 * and writes them back. applyMatrix, translateTo and each scale-limit setter route through it.
 * Bounds and zoom queries read the cached values and the rectangle, and matrixValues and
 * tempMatrix are scratch objects reused across calls.
 */
package app.viewport;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class ViewPortMatrixHandler {
    /**
     * getMatrix returns this same instance, so callers see every later clamp applied to it.
     */
    protected final Matrix touchMatrix = new Matrix();
    /**
     * Content area in view pixel coordinates, derived from insets by setContentRect.
     */
    protected RectF contentRect = new RectF();

    /**
     * Both sizes start at zero, so hasViewSize stays false until setViewSize gives positive
     * values.
     */
    protected float viewWidth = 0;
    protected float viewHeight = 0;

    /**
     * Minimums are raised to at least 1 by their setters, and a maximum of 0 passed to a setter
     * means no limit.
     */
    private float minScaleY = 1f;
    private float maxScaleY = Float.MAX_VALUE;
    private float minScaleX = 1f;
    private float maxScaleX = Float.MAX_VALUE;

    /**
     * Last values clamped by fitMatrixToBounds, read by the zoom checks.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float transX = 0f;
    private float transY = 0f;

    /**
     * Extra pan allowance beyond the content edges, stored in pixels although the setters take dp.
     */
    private float minOffsetX = 0f;
    private float minOffsetY = 0f;

    protected Matrix tempMatrix = new Matrix();
    /**
     * Buffer for Matrix.getValues and setValues in fitMatrixToBounds.
     */
    protected final float[] matrixValues = new float[9];

    public void setMinOffsetX(float minOffsetX) {
        // The library converts dp to pixels, so the stored value scales with screen density.
        this.minOffsetX = Utils.convertDpToPixel(minOffsetX);
    }

    public void setMinOffsetY(float minOffsetY) {
        this.minOffsetY = Utils.convertDpToPixel(minOffsetY);
    }

    public boolean isInBounds(float x, float y) {
        return isInBoundsX(x) && isInBoundsY(y);
    }

    public boolean isInBoundsX(float x) {
        return isLeftBound(x) && isRightBound(x);
    }

    public boolean isLeftBound(float x) {
        // There is one pixel of slack on the left, so with left 50, x 49.5 gives 50.5 and still
        // counts as inside.
        return contentRect.left <= x + 1f;
    }

    public boolean isRightBound(float x) {
        // x is truncated to two decimals and given one pixel of slack. With right 300, x 300.999
        // becomes 300.99, minus 1 gives 299.99, which is inside.
        return contentRect.right >= ((int) ((x) * 100f)) / 100f - 1f;
    }

    public boolean isInBoundsY(float y) {
        return isTopBound(y) && isBottomBound(y);
    }

    public boolean isTopBound(float y) {
        // The top edge has no slack, unlike the left edge.
        return contentRect.top <= y;
    }

    public boolean isBottomBound(float y) {
        // y is truncated to two decimals but gets no pixel slack. With bottom 200, y 200.004
        // becomes 200.0 and passes.
        return contentRect.bottom >= ((int) (y * 100f)) / 100f;
    }

    public float getSpaceBelow() {
        return (viewHeight - contentRect.bottom);
    }

    public float getLeftBound() {
        return contentRect.left;
    }

    public float getSpaceRight() {
        return (viewWidth - contentRect.right);
    }

    public float getTopBound() {
        return contentRect.top;
    }



    public boolean hasViewSize() {
        return (viewHeight > 0 && viewWidth > 0);
    }

    public boolean isOffsetZero() {
        // This is true only when both offsets are zero or negative.
        return (minOffsetX <= 0 && minOffsetY <= 0);
    }

    public boolean isAtMinZoom() {
        return isAtMinScaleX() && isAtMinScaleY();
    }

    public boolean isAtMinScaleX() {
        // Both conditions must hold, so a minimum set above 1 makes this false even at that
        // minimum. For example, minScaleX 2 with scaleX 2 gives false.
        return !(scaleX > minScaleX) && !(minScaleX > 1f);
    }

    public boolean isAtMinScaleY() {
        return !(scaleY > minScaleY) && !(minScaleY > 1f);
    }


    public Matrix applyMatrix(Matrix matrix, View container, boolean invalidate) {
        // The clamping works on touchMatrix, and only the clamped result is copied back to the
        // caller's matrix.
        touchMatrix.set(matrix);
        fitMatrixToBounds(touchMatrix, contentRect);

        if (invalidate) {
            // The redraw is requested only when asked, so callers can batch several updates.
            container.invalidate();
        }

        // The caller's matrix receives the clamped values and is also the return value.
        matrix.set(touchMatrix);
        return matrix;
    }

    // The arguments are the insets from the view's edges.
    public void setContentRect(
            float left,
            float top,
            float right,
            float bottom
    ) {
        // Right and bottom are converted from insets using the stored view size. For example,
        // width 400 with left 20 and right 30 gives a span from 20 to 370. Before setViewSize
        // runs, they become negative.
        contentRect.set(left, top, viewWidth - right, viewHeight - bottom);
    }

    // Keeps the current insets while the view size changes.
    public void setViewSize(
            float width,
            float height
    ) {
        // Insets are read back against the old size, then reapplied to the new one. For example,
        // with old width 400 and right 370, the inset is 30, so a new width of 600 gives right
        // 570.
        float contentLeft = getLeftBound();
        float contentTop = getTopBound();
        float contentRight = getSpaceRight();
        float contentBottom = getSpaceBelow();
        viewHeight = height;
        viewWidth = width;

        setContentRect(
                contentLeft,
                contentTop,
                contentRight,
                contentBottom
        );

    }

    public void setMaxScaleX(float maxScaleX) {
        // Zero is treated as having no upper limit.
        if (maxScaleX == 0) maxScaleX = Float.MAX_VALUE;
        this.maxScaleX = maxScaleX;
        // The current matrix is re-clamped at once so the new limit takes effect without waiting
        // for a touch.
        fitMatrixToBounds(touchMatrix, contentRect);
    }

    public void setMaxScaleY(float maxScaleY) {
        if (maxScaleY == 0) maxScaleY = Float.MAX_VALUE;
        this.maxScaleY = maxScaleY;
        fitMatrixToBounds(touchMatrix, contentRect);
    }


    public void getZoomMatrix(
            float scaleX,
            float scaleY,
            float centerX,
            float centerY,
            Matrix resultMatrix
    ) {
        resultMatrix.reset();
        // Starts from a copy of touchMatrix, leaving it unchanged. The scale is applied about the
        // given pivot after the existing transform.
        resultMatrix.set(touchMatrix);
        resultMatrix.postScale(scaleX, scaleY, centerX, centerY);
    }

    // Clamps the matrix's scale and translation to the allowed limits.
    public void fitMatrixToBounds(Matrix touchMatrix, RectF contentRect) {
        touchMatrix.getValues(matrixValues);

        float transX = matrixValues[Matrix.MTRANS_X];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        // Scale is clamped between the minimum and maximum. With min 1 and max 10, a raw 12
        // becomes 10.
        this.scaleX = Math.min(Math.max(minScaleX, scaleX), maxScaleX);
        this.scaleY = Math.min(Math.max(minScaleY, scaleY), maxScaleY);

        float contentWidth = 0;
        float contentHeight = 0;


        // Without a rectangle, width and height stay 0, so the pan range shrinks to plus or minus
        // the minimum offset.
        if (contentRect != null) {
            contentWidth = contentRect.width();
            contentHeight = contentRect.height();

        }

        // X translation runs from -width*(scale-1)-minOffsetX up to minOffsetX. With width 300,
        // scale 2 and offset 0, the range is -300 to 0, so the scaled content never leaves a gap
        // at either side.
        this.transX = Math.min(Math.max(transX, -contentWidth * (this.scaleX - 1) - minOffsetX), minOffsetX);


        // Y uses the mirrored range, from -minOffsetY to height*(scale-1)+minOffsetY. With height
        // 200, scale 3 and offset 0, the range is 0 to 400.
        this.transY = Math.max(Math.min(transY, contentHeight * (this.scaleY - 1) + minOffsetY), -minOffsetY);

        // Only the scale and translation entries are rewritten, so any other matrix entries keep
        // their values.
        matrixValues[Matrix.MTRANS_X] = this.transX;
        matrixValues[Matrix.MSCALE_X] = this.scaleX;
        matrixValues[Matrix.MTRANS_Y] = this.transY;
        matrixValues[Matrix.MSCALE_Y] = this.scaleY;
        touchMatrix.setValues(matrixValues);

    }

    public void translateTo(float[] center, View container) {
        // The shift is built on tempMatrix, so touchMatrix changes only after applyMatrix clamps
        // the result.
        Matrix bringToCenter = tempMatrix;
        bringToCenter.reset();
        bringToCenter.set(touchMatrix);

        // Moves the given point to the content's top-left corner. With left 20, x 120 gives a
        // shift of -100.
        bringToCenter.postTranslate(
                -(center[0] - getLeftBound()),
                -(center[1] - getTopBound())
        );

        applyMatrix(bringToCenter, container, true);
    }

    public float getBottom() {
        return contentRect.bottom;
    }

    public float getContentHeight() {
        return contentRect.height();
    }

    public float getLeft() {
        return contentRect.left;
    }

    public float getRight() {
        return contentRect.right;
    }

    public float getTop() {
        return contentRect.top;
    }

    public float getContentWidth() {
        return contentRect.width();
    }

    public float getViewHeight() {
        return viewHeight;
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public boolean canZoomInX() {
        return scaleX < maxScaleX;
    }

    public boolean canZoomInY() {
        return scaleY < maxScaleY;
    }

    public boolean canZoomOutX() {
        return scaleX > minScaleX;
    }

    public boolean canZoomOutY() {
        return scaleY > minScaleY;
    }

    public MPPointF getCenter() {
        return MPPointF.getInstance(contentRect.centerX(), contentRect.centerY());
    }

    public RectF getContentRect() {
        // This is the live rectangle, not a copy, so changes made through it affect every bounds
        // check.
        return contentRect;
    }

    public Matrix getMatrix() {
        return touchMatrix;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setMinScaleX(float minScaleX) {
        // Values below 1 are raised to 1, so zooming out past the unscaled view is never allowed.
        this.minScaleX = minScaleX < 1f ? 1f : minScaleX;
        fitMatrixToBounds(touchMatrix,contentRect);
    }

    public void setMinScaleY(float minScaleY) {
        this.minScaleY = minScaleY < 1f ? 1f : minScaleY;
        fitMatrixToBounds(touchMatrix,contentRect);
    }

    public float getMinContentSize() {
        return Math.min(contentRect.width(), contentRect.height());
    }

}
