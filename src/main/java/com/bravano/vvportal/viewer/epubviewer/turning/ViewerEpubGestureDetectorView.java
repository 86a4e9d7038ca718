/*
 * Wraps the reader content in a RelativeLayout that passes every touch to a GestureDetector before
 * normal dispatch and turns gestures into reader actions through the listener. Taps in the left
 * 20% of the width go back a page, taps in the right 20% go forward, and taps in the middle toggle
 * the toolbar. Taps the listener reports as hitting the trial confirm button trigger neither a
 * page turn nor a toolbar toggle. Down and long-press events are forwarded unchanged.
 */
package com.bravano.vvportal.viewer.epubviewer.turning;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;

public class ViewerEpubGestureDetectorView extends RelativeLayout {
	/**
	 * Fraction of the width used by isMiddleRect; onSingleTapUp uses the literals 0.2f and 0.8f,
	 * which match it.
	 */
	private final float TURN_PAGE_RECT_WIDTH = 0.2f;
	private GestureDetector gestureDetector;
	private int epubGestureViewWidth;
	private ViewerEpubState epubState;

	private OnViewerEpubGestureListener viewerEpubGestureListener;

	public interface OnViewerEpubGestureListener {
		void onDownCallBack(float pointX, float pointY);

		void turnPageToNext();

		void turnPageToPrevious();

		void switchToolBar();

		void onLongPressCallBack(final MotionEvent event);

		boolean onCheckConfirmButton(float pointX, float pointY);
	}

	public void setViewerEpubGestureListener(OnViewerEpubGestureListener listener) {
		viewerEpubGestureListener = listener;
	}

	public ViewerEpubGestureDetectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new BookGestureListener());
		setFocusable(true);
		setClickable(true);
		setEnabled(true);
		setLongClickable(true);
		epubState = ViewerEpubState.getInstance();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The width is cached at the first touch while it is still 0 and is not updated if the
		// view is later resized.
		if (epubGestureViewWidth == 0) {
			epubGestureViewWidth = getWidth();
		}

		// The detector sees every event, yet super still dispatches it, so child views keep
		// receiving touches.
		touchHandler(ev);
		return super.dispatchTouchEvent(ev);
	}

	private boolean touchHandler(MotionEvent event) {
		boolean resultValue = false;
		resultValue = gestureDetector.onTouchEvent(event);
		final int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {}
		return resultValue;
	}

	private boolean isMiddleRect(float pointX) {
		return epubGestureViewWidth * TURN_PAGE_RECT_WIDTH < pointX && pointX < epubGestureViewWidth * (1 - TURN_PAGE_RECT_WIDTH);
	}

	private boolean checkClickWidget(float pointX, float pointY) {
		return viewerEpubGestureListener.onCheckConfirmButton(pointX, pointY);
	}

	private class BookGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			if (viewerEpubGestureListener != null) {
				viewerEpubGestureListener.onDownCallBack(e.getX(), e.getY());
			}
			// Returning true from onDown is what makes GestureDetector go on to deliver tap and
			// long-press callbacks for this gesture.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// With a width of 1000, x < 200 goes back and x > 800 goes forward; the middle is left
			// to onSingleTapConfirmed, which fires only after the double-tap timeout.
			float downX = e.getX();

			boolean result = false;
			if (downX < epubGestureViewWidth * 0.2f) {
				if (checkClickWidget(e.getX(), e.getY())) {
					result = false;
					return result;
				}
				if (viewerEpubGestureListener != null) {
					viewerEpubGestureListener.turnPageToPrevious();
				}
				result = true;
			} else if (downX > epubGestureViewWidth * 0.8f) {
				if (checkClickWidget(e.getX(), e.getY())) {
					result = false;
					return result;
				}
				if (viewerEpubGestureListener != null) {
					viewerEpubGestureListener.turnPageToNext();
				}
				result = true;
			}
			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean result = false;
			// Strictly between the edges: with a width of 1000, x = 200 or x = 800 falls in
			// neither zone, so such taps do nothing.
			if (isMiddleRect(e.getX())) {
				if (checkClickWidget(e.getX(), e.getY())) {
					result = false;
					return result;
				}
				if (viewerEpubGestureListener != null) {
					viewerEpubGestureListener.switchToolBar();
				}
				result = true;
			}
			return result;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if (viewerEpubGestureListener != null) {
				viewerEpubGestureListener.onLongPressCallBack(e);
			}
		}
	}
}
