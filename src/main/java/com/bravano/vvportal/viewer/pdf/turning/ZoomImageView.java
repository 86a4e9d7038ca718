/*
 * Displays one rendered page bitmap through an image matrix and turns touch gestures into pan,
 * pinch and double-tap zoom. It keeps the scale between a fit scale and 4 and keeps the page
 * within the view edges. Gesture methods rebuild currentMatrix from savedMatrix, which onTouchDown
 * and centerImage refresh, and they write the resulting scale and offsets into the shared
 * BookState that the bounds checks read back. touchState records whether the last gesture since
 * touch-down was a scroll (1) or a scale (2), so onScaleEnd and turnPage act only after the
 * matching gesture. When a zoomed-in drag overshoots a horizontal edge by more than a tenth of the
 * view width, turnPage asks PageRangeChecker for the neighbouring page and reports it through the
 * callback; setup must run before the gesture methods, since they dereference viewState.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bravano.vvportal.util.CollectionUtil;
import com.bravano.vvportal.util.PageRangeChecker;
import com.bravano.vvportal.viewer.pdf.state.BookState;

public class ZoomImageView extends AppCompatImageView {
    /**
     * Shared page and view geometry. This view reads its sizes and origin and writes back scale,
     * offsets and touch point, so other holders of the same BookState see the current zoom.
     */
    private BookState viewState;

    private Matrix currentMatrix = new Matrix();
    /**
     * Snapshot of the matrix at gesture start. onScale and onDoubleTap rebuild currentMatrix from
     * it, so their factors apply to the starting state rather than accumulating.
     */
    private Matrix savedMatrix = new Matrix();

    /**
     * Pivot for pinch scaling, set only by setTouchOrigin when the point is within bounds.
     */
    private float touchX;
    private float touchY;

    /**
     * Lower scale bound chosen in setup; clampScale enforces it together with maxScale.
     */
    private float fitScale;
    private float maxScale;

    /**
     * 0 after touch-down, 1 after a scroll, 2 after a pinch scale; turnPage needs 1 and onScaleEnd
     * needs 2.
     */
    private int touchState;

    private boolean isBookMode;
    private boolean isDoublePage;

    /**
     * False when the last touch-down or pinch origin fell outside the page, which blocks onScroll,
     * onScale and the end handlers until the next in-bounds touch.
     */
    private boolean canDrag;

    private PageTurnCallback listener;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Offsets passed to onScaleUpdated and onTranslateUpdated are the negated matrix translation,
     * so they grow positive as the page moves left or up.
     */
    interface PageTurnCallback {
        void slidePage(int nextPgIndex, int xOffset, int offsetOld);

        void onFitScale();

        void jumpPage(int nextPgIndex, int xOffset, int offsetOld);

        void onScaleUpdated(float scale, float offsetX, float offsetY);

        void onTranslateUpdated(float offsetX, float offsetY);
    }

    private float half(float num) {
        return num / 2f;
    }

    // Event hook, intentionally empty.
    private void onScaleEvent(float scale, float offsetX, float offsetY, float touchX, float touchY) {
    }

    // Event hook, intentionally empty.
    private void onPanEvent(float scale, float offsetX, float offsetY, float touchX, float touchY) {
    }

    // Event hook, intentionally empty.
    private void onZoomEvent(float scale, float offsetX, float offsetY) {
    }

    private void centerImage() {
        // Shifts by the difference between origin and current translation and leaves the scale
        // untouched; e.g. translation (-300, 50) with origin (0, 0) gets (300, -50).
        currentMatrix.postTranslate(viewState.originX + -1 * CollectionUtil.getTranslateX(currentMatrix),
                viewState.originY + -1 * CollectionUtil.getTranslateY(currentMatrix));
        // Refreshing the snapshot makes the next pinch or double tap start from the centred
        // position.
        savedMatrix.set(currentMatrix);
    }

    // True when the point lies within the page horizontally or vertically.
    private boolean isInsideBounds(float x, float y) {
        // An axis on which the scaled page is larger than the view counts as hit everywhere, so
        // any touch on a zoomed-in page is accepted.
        boolean result = isWidthOverflow() || (x >= CollectionUtil.getTranslateX(currentMatrix) &&
                x <= CollectionUtil.getTranslateX(currentMatrix) + viewState.pageWidth * viewState.scale);

        return isHeightOverflow() || (y >= CollectionUtil.getTranslateY(currentMatrix) &&
                y <= CollectionUtil.getTranslateY(currentMatrix) + viewState.pageHeight * viewState.scale) || result;
    }

    private boolean isOverScrolledX() {
        // Negative when the scaled page is wider than the view; valid translations then run from
        // this value up to 0, otherwise from 0 up to it. Example: view 1000, page 800 at scale 2
        // gives -600, so offsets between -600 and 0 are in range.
        float overX = getScrollableAreaWidth();
        float offsetX = CollectionUtil.getTranslateX(currentMatrix);
        if (isWidthOverflow()) {
            if (offsetX > 0) {
                return true;
            }
            if (offsetX < overX)
                return true;
        } else {
            if (offsetX < 0)
                return true;
            if (offsetX > overX)
                return true;
        }
        return false;
    }

    /**
     * The pivot is the given point, so the content under the fingers stays put while snapping.
     * Example: scale 0.8 with fitScale 1 posts factor 1.25, giving 1.0. Returns true only when a
     * snap was applied; viewState is synced either way.
     */
    private boolean clampScale(float touchX, float touchY) {
        float scale = CollectionUtil.getScale(currentMatrix);
        boolean rz = false;
        if (scale < fitScale) {
            currentMatrix.postScale((float) fitScale / scale, (float) fitScale / scale, touchX, touchY);
            rz = true;
        } else if (scale > maxScale) {
            currentMatrix.postScale((float) maxScale / scale, (float) maxScale / scale, touchX, touchY);
            rz = true;
        }
        viewState.scale = CollectionUtil.getScale(currentMatrix);
        viewState.offsetX = -CollectionUtil.getTranslateX(currentMatrix);
        viewState.offsetY = -CollectionUtil.getTranslateY(currentMatrix);

        return rz;
    }

    private boolean isOverScrolledY() {
        float overY = getScrollableAreaHeight();
        float offsetY = CollectionUtil.getTranslateY(currentMatrix);
        if (isHeightOverflow()) {
            if (offsetY > 0)
                return true;
            if (offsetY < overY)
                return true;
        } else {
            if (offsetY < 0)
                return true;
            if (offsetY > overY)
                return true;
        }
        return false;
    }

    /**
     * Signed distance past the allowed range: positive when beyond the start limit, negative when
     * beyond the end limit, 0 inside. Example with range -600 to 0: translation 150 gives 150, and
     * -750 gives -150.
     */
    private float getScrollOverX() {
        float isOverScrolling = getScrollableAreaWidth();
        float offsetX = CollectionUtil.getTranslateX(currentMatrix);
        if (isWidthOverflow()) {
            if (offsetX > 0)
                return offsetX;
            if (offsetX < isOverScrolling)
                return offsetX - isOverScrolling;
        } else {
            if (offsetX < 0)
                return offsetX;
            if (offsetX > isOverScrolling)
                return offsetX - isOverScrolling;
        }
        return 0f;

    }

    private float getScrollOverY() {
        float isOverScrolling = getScrollableAreaHeight();
        float offsetY = CollectionUtil.getTranslateY(currentMatrix);
        if (isHeightOverflow()) {
            if (offsetY > 0)
                return offsetY;
            if (offsetY < isOverScrolling)
                return offsetY - isOverScrolling;
        } else {
            if (offsetY < 0)
                return offsetY;
            if (offsetY > isOverScrolling)
                return offsetY - isOverScrolling;
        }
        return 0f;

    }

    /**
     * Negative when the scaled page is taller than the view; used as the far limit for vertical
     * translation.
     */
    private float getScrollableAreaHeight() {
        return viewState.viewHeight - viewState.pageHeight * viewState.scale;
    }

    private float getScrollableAreaWidth() {
        return viewState.viewWidth - viewState.pageWidth * viewState.scale;
    }

    private boolean isWidthOverflow() {
        return viewState.pageWidth * viewState.scale > viewState.viewWidth;
    }

    private boolean isHeightOverflow() {
        return viewState.pageHeight * viewState.scale > viewState.viewHeight;
    }

    /**
     * Compares against 1, not fitScale, so with a fitScale above 1 the fitted page still counts as
     * zoomed in and gets edge clamping rather than recentring.
     */
    private boolean isZoomedOut() {
        return viewState.scale <= 1;
    }

    /**
     * Acts only when onScale ran since the last in-bounds touch-down. At scale 1 or below the page
     * snaps back to the origin and onFitScale fires; above it, translation is clamped to the
     * edges.
     */
    public void onScaleEnd() {
        if (viewState.touchLocked) return;
        if (canDrag && touchState == 2) {
            clampScale(touchX, touchY);
            if (isZoomedOut()) {
                centerImage();
                listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
                listener.onFitScale();
            } else {
                clampMatrix(currentMatrix);
                listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            }
            onScaleEvent(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix), touchX, touchY);
        }
    }

    /**
     * Resetting touchState stops a stale scroll or scale from triggering turnPage or onScaleEnd.
     * The snapshot is the base the next onScale rebuilds from.
     */
    public void onTouchDown(float touchX, float touchY) {
        if (viewState.touchLocked) return;
        touchState = 0;
        if (!isInsideBounds(touchX, touchY)) {
            canDrag = false;
            return;
        }
        canDrag = true;
        savedMatrix.set(currentMatrix);
    }

    /**
     * The factor is relative to savedMatrix, not to the previous call: reports of 1.5 then 2.0
     * give twice the starting scale, not three times. The pivot is the stored touchX/touchY from
     * setTouchOrigin, and the point arguments are not used. Scale stays unclamped until onScaleEnd
     * or onPinchEnd.
     */
    public void onScale(float scale, float touchX, float touchY) {
        if (viewState.touchLocked) return;
        if (canDrag) {
            touchState = 2;
            currentMatrix.set(savedMatrix);
            currentMatrix.postScale(scale, scale, this.touchX, this.touchY);
            viewState.scale = CollectionUtil.getScale(currentMatrix);
            viewState.offsetX = -CollectionUtil.getTranslateX(currentMatrix);
            viewState.offsetY = -CollectionUtil.getTranslateY(currentMatrix);
            listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
        }
    }

    /**
     * Casts the layout params, so the parent must be a RelativeLayout. A null bitmap changes only
     * margins and size and leaves the image and visibility as they were.
     */
    public void updateBitmapLayout(int leftMargin, int topMargin, int width, int height, Bitmap bitmap) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.width = width;
        params.height = height;
        if (bitmap != null) {
            this.setImageBitmap(bitmap);
            this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the matrix back inside the range from getScrollableAreaWidth and
     * getScrollableAreaHeight. Those limits come from viewState.scale, so it must already match
     * the matrix. Per axis at most one test holds, because the two limits bound opposite ends.
     */
    public void clampMatrix(Matrix matrix) {
        float newWidth;

        {
            newWidth = getScrollableAreaWidth();
            float offsetX = CollectionUtil.getTranslateX(matrix);

            if (isWidthOverflow()) {
                if (0 < offsetX)
                    matrix.postTranslate(0 - offsetX, 0);
                // Uses the offset read before the first move, which holds because only one of the
                // two tests can be true.
                if (offsetX < newWidth)
                    matrix.postTranslate(newWidth - offsetX, 0);
            } else {
                if (offsetX < 0)
                    matrix.postTranslate(0 - offsetX, 0);
                if (newWidth < offsetX)
                    matrix.postTranslate(newWidth - offsetX, 0);

            }
        }
        {
            // newWidth is reused here as the vertical limit.
            newWidth = getScrollableAreaHeight();
            float offsetY = CollectionUtil.getTranslateY(matrix);

            if (isHeightOverflow()) {
                if (0 < offsetY) {
                    matrix.postTranslate(0, 0 - offsetY);
                }
                if (offsetY < newWidth) {
                    matrix.postTranslate(0, newWidth - offsetY);
                }
            } else {
                if (offsetY < 0)
                    matrix.postTranslate(0, 0 - offsetY);
                if (newWidth < offsetY)
                    matrix.postTranslate(0, newWidth - offsetY);
            }
        }
    }

    public void setup(PageTurnCallback listener, BookState viewState, boolean isDoublePage, boolean isBookMode) {
        this.listener = listener;
        this.viewState = viewState;
        this.isDoublePage = isDoublePage;
        this.isBookMode = isBookMode;
        setScaleType(ImageView.ScaleType.MATRIX);

        // Example: a view 1200 wide and a page 800 wide give 1.5; the result is kept between 1 and
        // 4.
        if (isDoublePage && isBookMode && this.viewState.fitWidth) {
            fitScale = Math.min(Math.max((float) this.viewState.viewWidth / (float) this.viewState.pageWidth, 1.0f), 4.0f);
        } else
            fitScale = 1.0f;

        maxScale = 4.0f;

        // Resets to scale 1 at the origin, discarding any earlier zoom.
        currentMatrix.setScale(1,1, 0, 0);
        currentMatrix.postTranslate(this.viewState.originX, this.viewState.originY);
        savedMatrix.set(currentMatrix);
    }

    /**
     * Does not check touchLocked. An out-of-bounds point disables dragging and keeps the previous
     * pivot.
     */
    public void setTouchOrigin(float touchX, float touchY) {
        if (!isInsideBounds(touchX, touchY)) {
            canDrag = false;
            return;
        }
        canDrag = true;
        this.touchX = touchX;
        this.touchY = touchY;

        this.viewState.touchX = touchX;
        this.viewState.touchY = touchY;
    }

    /**
     * Applies a finished pinch in one step: pivot, scale from the snapshot, clamp scale, then
     * recentre or clamp edges. Unlike onScaleEnd it needs no earlier onScale, though onScale still
     * needs canDrag to apply the factor.
     */
    public void onPinchEnd(float scale, float touchX, float touchY) {
        if (viewState.touchLocked) return;
        setTouchOrigin(touchX, touchY);
        this.onScale(scale, touchX, touchY);
        clampScale(touchX, touchY);
        if (isZoomedOut()) {
            centerImage();
            listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            listener.onFitScale();
        } else {
            clampMatrix(currentMatrix);
            listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
        }
    }

    /**
     * Returns true only when a neighbour page was requested through jumpPage or slidePage. It
     * needs a scroll since the last touch-down, and at scale 1 or below it only recentres.
     */
    public boolean turnPage() {
        boolean result = false;

        if (viewState.touchLocked) return result;
        if (!canDrag || touchState != 1)
            return result;

        if (isZoomedOut()) {
            centerImage();
            listener.onTranslateUpdated(-CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            onZoomEvent(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
        } else {
            // Overshoot and range are read before clampMatrix, which would reset the overshoot to
            // 0.
            float isOverScrollingX = getScrollOverX();
            float mScrollableAreaWidth = getScrollableAreaWidth();
            clampMatrix(currentMatrix);
            listener.onTranslateUpdated(-CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            onZoomEvent(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            // Threshold is a tenth of the view width: with a 1000-wide view, dragging 150 past the
            // start limit takes this branch, but 80 does not.
            if (isOverScrollingX > viewState.viewWidth * 0.1f) {
                if (!PageRangeChecker.canTurnPage(false, isDoublePage, isBookMode, viewState.pageCount, viewState.pageLimit, viewState.currentPage))
                    return result;
                int nextPgIndex = PageRangeChecker.getNextPageIndex(false, isDoublePage, isBookMode, viewState.currentPage);
                // Clamping left the translation at 0, so shifting by the negative range shows the
                // far edge. Example: range -600 moves the translation to -600, and jumpPage then
                // gets 1600 and 600.
                if (mScrollableAreaWidth < 0) {
                    currentMatrix.postTranslate(mScrollableAreaWidth, 0);
                }
                viewState.offsetX = -CollectionUtil.getTranslateX(currentMatrix);
                viewState.offsetY = -CollectionUtil.getTranslateY(currentMatrix);
                result = true;
                listener.jumpPage(nextPgIndex, (int) (viewState.viewWidth + -mScrollableAreaWidth), (int) (-mScrollableAreaWidth));
            } else if (isOverScrollingX < -(viewState.viewWidth * 0.1f)) {
                if (!PageRangeChecker.canTurnPage(true, isDoublePage, isBookMode, viewState.pageCount, viewState.pageLimit, viewState.currentPage))
                    return result;
                int nextPgIndex = PageRangeChecker.getNextPageIndex(true, isDoublePage, isBookMode, viewState.currentPage);
                // Clamping left the translation at the negative range, so shifting by its size
                // brings it to 0, the page's near edge.
                if (mScrollableAreaWidth < 0) {
                    currentMatrix.postTranslate(-mScrollableAreaWidth, 0);
                }
                viewState.offsetX = -CollectionUtil.getTranslateX(currentMatrix);
                viewState.offsetY = -CollectionUtil.getTranslateY(currentMatrix);
                result = true;
                listener.slidePage(nextPgIndex, (int) -viewState.viewWidth, 0);
            }

        }
        return result;
    }


    /**
     * Arguments are negated before translating, so a positive distance moves the page left or up.
     * While zoomed in and already past a limit on an axis, movement on that axis is halved (40
     * becomes 20), which gives resistance until turnPage clamps it.
     */
    public void onScroll(float distanceX, float distanceY) {
        if (viewState.touchLocked) return;
        if (canDrag) {
            touchState = 1;
            distanceY = -distanceY;
            distanceX = -distanceX;
            if (!isZoomedOut()) {
                if (isOverScrolledX()) {
                    distanceX = half(distanceX);
                }
                if (isOverScrolledY()) {
                    distanceY = half(distanceY);
                }
            }
            currentMatrix.postTranslate(distanceX, distanceY);
            //監聽
            listener.onTranslateUpdated(-CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
        }
    }

    /**
     * Array order: scaled width, scaled height, gap left of the page, gap above it, page part
     * pushed past the left edge, part pushed past the top, then visible width w and height h.
     * Example: view 1000, scaled width 1600 and translation -700 (below range -600) give w = 1600
     * - 700 = 900; translation -300 gives 1000.
     */
    public int[] getDisplayBounds() {
        int dragX = CollectionUtil.getTranslateX(currentMatrix);
        int dragY = CollectionUtil.getTranslateY(currentMatrix);
        float overX = getScrollableAreaWidth();
        float overY = getScrollableAreaHeight();
        float scaleWidth = viewState.pageWidth * viewState.scale;
        float scaleHeight = viewState.pageHeight * viewState.scale;
        int rectL = dragX > 0 ? dragX : 0;
        int rectT = dragY > 0 ? dragY : 0;
        int rectR = dragX < 0 ? -dragX : 0;
        int rectB = dragY < 0 ? -dragY : 0;
        int w = (int) (dragX < overX ? scaleWidth - rectR : viewState.viewWidth - rectL);
        int h = (int) (dragY < overY ? scaleHeight - rectB : viewState.viewHeight - rectT);
        return new int[]{(int) scaleWidth, (int) scaleHeight, rectL, rectT, rectR, rectB, w, h};
    }

    /**
     * Hides the view before handing it to CollectionUtil.releaseImage.
     */
    public void hideImage() {
        this.setVisibility(View.INVISIBLE);
        CollectionUtil.releaseImage(this);
    }

    /**
     * Bounds are checked before touchLocked. The step factor is the target divided by
     * viewState.scale but is applied to savedMatrix, so it relies on the snapshot holding that
     * same scale.
     */
    public void onDoubleTap(float x, float y) {
        if (!isInsideBounds(x, y)) {
            return;
        }
        if (viewState.touchLocked) return;
        viewState.touchX = x;
        viewState.touchY = y;
        float nextScale = getNextZoomScale() / this.viewState.scale;

        currentMatrix.set(savedMatrix);
        currentMatrix.postScale(nextScale, nextScale, x, y);
        this.viewState.scale = CollectionUtil.getScale(currentMatrix);
        this.viewState.offsetX = -CollectionUtil.getTranslateX(currentMatrix);
        this.viewState.offsetY = -CollectionUtil.getTranslateY(currentMatrix);

        if (isZoomedOut()) {
            centerImage();
            listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            listener.onFitScale();
        } else {
            clampMatrix(currentMatrix);
            listener.onScaleUpdated(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix));
            onPanEvent(viewState.scale, -CollectionUtil.getTranslateX(currentMatrix), -CollectionUtil.getTranslateY(currentMatrix), x, y);
        }
    }

    /**
     * Returns the first entry of zoomScales, in stored order, that is above the current scale.
     * Once none is larger it falls back to fitScale, so repeated double taps cycle back to the
     * fitted view.
     */
    public float getNextZoomScale() {
        for (float zoomScale : viewState.zoomScales) {
            if (viewState.scale < zoomScale) {
                return zoomScale;
            }
        }
        return fitScale;
    }
}
