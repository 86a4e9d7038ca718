/*
 * A RelativeLayout that watches every touch passing through it and turns those touches into
 * GestureCallback calls: center taps, edge taps for page turns, double taps, long presses,
 * scrolling and pinch scaling. dispatchTouchEvent first feeds each event to a ScaleGestureDetector
 * and a GestureDetector in handleTouch, then dispatches it normally, so child views still receive
 * it. handleTouch also keeps gestureMode, which is set from the pointer actions; scroll and scale
 * are forwarded only when the shared BookState has zoom enabled and the mode matches. setBookState
 * must be called before the first touch, because the handlers read bookState.
 */
package com.bravano.vvportal.viewer.pdf.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.pdf.state.BookState;

public class ViewerBookGestureDetectorView extends RelativeLayout {
    private GestureCallback gestureListener;
    private BookState bookState;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private float focusX, focusY;
    private int viewWidth;
    /**
     * Updated in handleTouch after both detectors have seen the event, so the mode applies from
     * the following event onward.
     */
    private int gestureMode;
    private final int MODE_NONE = 0;
    private final int MODE_SCROLL = 1;
    private final int MODE_SCALE = 2;

    /**
     * Width fraction of each edge zone. At a width of 1000 px, the left zone is x < 200, the right
     * zone is x > 800, and the center is strictly between the two.
     */
    private final float EDGE_RATIO = 0.2f;

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapListener());
        // Clickable and long-clickable so that the layout's own touch handling accepts the gesture
        // when no child takes it.
        setClickable(true);
        setLongClickable(true);
    }

    public void setBookState(BookState bookState) {
        this.bookState = bookState;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false makes the detector keep adding up movement, so each factor is
            // measured from the span at the last accepted event rather than the previous event.
            // For example, a span of 100 at the start and 150 now gives 1.5.
            if (bookState.isZoomEnabled && gestureMode == MODE_SCALE && detector.isInProgress()) {
                float scale = detector.getScaleFactor();
                if (gestureListener != null)
                    gestureListener.onScale(scale, focusX, focusY);
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The focus is captured once here, and every onScale call in this gesture reuses it.
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            if (gestureListener != null)
                gestureListener.onScaleBegin(focusX, focusY);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            if (gestureListener != null)
                gestureListener.onScaleEnd();
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap arrives only after the double-tap timeout, so a double tap
            // never also fires onCenterTap.
            if (isInCenterArea(e.getX()) && !isTouchOnControl(e.getX(), e.getY())) {
                if (gestureListener != null)
                    gestureListener.onCenterTap();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isInCenterArea(e.getX())) {
                if (gestureListener != null) {
                    gestureListener.onDoubleTap(e.getX(), e.getY());
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Every touch-down is forwarded, wherever it lands.
            if (gestureListener != null)
                gestureListener.onDown(e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null)
                gestureListener.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Set on any scroll, even one that is not forwarded; handleTouch clears it at
            // ACTION_DOWN.
            bookState.isScrolling = true;
            if (bookState.isZoomEnabled && gestureMode == MODE_SCROLL) {
                if (gestureListener != null)
                    gestureListener.onScroll(distanceX, distanceY);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Edge taps turn pages only while zoom is disabled, and onSingleTapUp fires without
            // waiting for a possible double tap. At a width of 1000 px, x = 150 goes back, x = 900
            // goes forward, and x = 500 is left to onSingleTapConfirmed.
            if (!bookState.isZoomEnabled) {
                float x = e.getX();
                if (x < viewWidth * EDGE_RATIO) {
                    // left control
                    if (isTouchOnControl(e.getX(), e.getY())) {
                        return false;
                    }
                    if (gestureListener != null)
                        gestureListener.onPreviousPageTap();
                    return true;
                } else if (x > viewWidth * (1 - EDGE_RATIO)) {
                    // right control
                    if (isTouchOnControl(e.getX(), e.getY())) {
                        return false;
                    }
                    if (gestureListener != null)
                        gestureListener.onNextPageTap();
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isInCenterArea(float xDist) {
        int w = viewWidth;
        // Both bounds are exclusive. At a width of 1000 px, x = 200 is neither center nor left
        // edge, since the left edge needs x < 200.
        if (w * EDGE_RATIO < xDist && xDist < w * (1 - EDGE_RATIO)) {
            return true;
        }
        return false;
    }

    /**
     * With no listener set, no point counts as a control.
     */
    private boolean isTouchOnControl(float x, float y) {
        boolean isOnPreviousControl = false;
        boolean isOnNextControl = false;
        if (gestureListener != null) {
            isOnPreviousControl = gestureListener.isOnPreviousControl(x, y);
            isOnNextControl = gestureListener.isOnNextControl(x, y);
        }
        return isOnNextControl || isOnPreviousControl;
    }

    private boolean handleTouch(MotionEvent event) {
        boolean isConsumed = scaleDetector.onTouchEvent(event);
        // While scaling is in progress the gesture detector is skipped, so two-finger movement is
        // not seen as a scroll or a tap.
        if (!scaleDetector.isInProgress()) {
            isConsumed = gestureDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                bookState.isScrolling = false;
                // Every new gesture starts in scroll mode with the scrolling flag cleared.
                gestureMode = MODE_SCROLL;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureMode = MODE_SCALE;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger of a pinch ends both scaling and scrolling until the next
                // touch-down.
                gestureMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_UP:
                gestureMode = MODE_NONE;
                if (gestureListener != null) gestureListener.onTouchEnd();
                break;
        }
        return isConsumed;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The width is read on the first touch and then kept; at 0 every x is outside both edge
        // zones and the center.
        if (viewWidth == 0) {
            viewWidth = getWidth();
        }
        handleTouch(e);
        // handleTouch's result is not used; the event always goes through the normal dispatch to
        // the children.
        return super.dispatchTouchEvent(e);
    }

    public void setViewerBookGestureListener(GestureCallback listener) {
        gestureListener = listener;
    }

    /**
     * Coordinates are in this view's local pixels. isOnPreviousControl and isOnNextControl let the
     * host keep its own control areas out of center and edge tap handling.
     */
    public interface GestureCallback {

        void onCenterTap();

        void onPreviousPageTap();

        void onNextPageTap();

        void onScale(float factor, float focusX, float focusY);

        void onScaleBegin(float focusX, float focusY);

        void onScaleEnd();

        void onDown(float x, float y);

        void onScroll(float xDistance, float yDistance);

        void onDoubleTap(float x, float y);

        void onTouchEnd();

        void onLongPress(MotionEvent e);

        boolean isOnPreviousControl(float x, float y);

        boolean isOnNextControl(float x, float y);
    }

}
