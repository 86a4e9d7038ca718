package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * Holds the page views of the PDF viewer and reads the gestures on them, while every touch still
 * goes on to the pager and the page views. Unzoomed, a tap on the outer 20% of either side turns the
 * page and a tap in the middle 60% toggles the toolbar. A pinch or a double tap zooms, and a drag
 * moves a zoomed page. While the volume view is shown (long press during audio), a drag changes the
 * volume instead.
 */
public class ViewerBookGestureDetectorView extends RelativeLayout {

    private static final float TURN_PAGE_RECT_WIDTH = 0.2f;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ViewerBookGestureListener gestureListener;
    private int viewWidth;

    // 捏合开始时两指距离
    private float scaleBeginSpan;
    private boolean isScaling;

    public interface ViewerBookGestureListener {
        void onDownCallBack(float x, float y);

        void zoomDraggingCallBack(float distanceX, float distanceY);

        void startShowZoomCallBack(float x, float y);

        void zoomingCallBack(float scale, float focusX, float focusY);

        void endZoomCallBack();

        void doubleTapCallBack(float x, float y);

        void onUpCallBack();

        void onLongPressCallBack(MotionEvent e);

        void onChangeAudioParamCallBack(float x, float y);

        boolean onCheckConfirmButton(float x, float y);

        void turnPageToPrevious();

        void turnPageToNext();

        void switchToolBar();
    }

    public ViewerBookGestureDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new BookGestureListener());
        scaleDetector = new ScaleGestureDetector(context, new BookScaleListener());
        setFocusable(true);
        setClickable(true);
        setLongClickable(true);
    }

    public void setViewerBookGestureListener(ViewerBookGestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (viewWidth == 0 || viewWidth != getWidth()) {
            viewWidth = getWidth();
        }
        handleTouch(ev);
        // The pager and the page views still get every touch.
        return super.dispatchTouchEvent(ev);
    }

    private void handleTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!isScaling) {
            gestureDetector.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (gestureListener != null) {
                gestureListener.onUpCallBack();
            }
        }
    }

    private boolean isMiddleRect(float x) {
        return viewWidth * TURN_PAGE_RECT_WIDTH < x && x < viewWidth * (1 - TURN_PAGE_RECT_WIDTH);
    }

    private boolean checkClickWidget(float x, float y) {
        return gestureListener != null && gestureListener.onCheckConfirmButton(x, y);
    }

    private class BookScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            scaleBeginSpan = detector.getCurrentSpan();
            if (gestureListener != null) {
                gestureListener.startShowZoomCallBack(detector.getFocusX(), detector.getFocusY());
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale is measured from the start of the pinch, as ZoomImageView applies it to the
            // matrix saved then.
            if (scaleBeginSpan > 0 && gestureListener != null) {
                float scale = detector.getCurrentSpan() / scaleBeginSpan;
                gestureListener.zoomingCallBack(scale, detector.getFocusX(), detector.getFocusY());
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
            if (gestureListener != null) {
                gestureListener.endZoomCallBack();
            }
        }
    }

    private class BookGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDownCallBack(e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (gestureListener == null) return false;
            ViewerBookState bookState = ViewerBookState.getInstance();
            if (bookState.isShowAudioControl) {
                gestureListener.onChangeAudioParamCallBack(e2.getX(), e2.getY());
                return true;
            }
            if (bookState.isZoomState) {
                gestureListener.zoomDraggingCallBack(distanceX, distanceY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Edge taps turn at once, without waiting for a possible double tap. A zoomed page is
            // turned by dragging it past its edge instead.
            if (gestureListener == null || ViewerBookState.getInstance().isZoomState) return false;
            float x = e.getX();
            if (x < viewWidth * TURN_PAGE_RECT_WIDTH) {
                if (checkClickWidget(e.getX(), e.getY())) return false;
                gestureListener.turnPageToPrevious();
                return true;
            } else if (x > viewWidth * (1 - TURN_PAGE_RECT_WIDTH)) {
                if (checkClickWidget(e.getX(), e.getY())) return false;
                gestureListener.turnPageToNext();
                return true;
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (gestureListener == null) return false;
            boolean zoomed = ViewerBookState.getInstance().isZoomState;
            if (zoomed || isMiddleRect(e.getX())) {
                if (checkClickWidget(e.getX(), e.getY())) return false;
                gestureListener.switchToolBar();
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener == null) return false;
            if (checkClickWidget(e.getX(), e.getY())) return false;
            gestureListener.doubleTapCallBack(e.getX(), e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onLongPressCallBack(e);
            }
        }
    }
}
