/*
 * A GestureDetector built in the constructor takes each touch first and passes confirmed single
 * taps to the gesture listener, while each size change is reported after the platform handles it.
 * Either listener may be null or replaced at any time.
 */
package com.bravano.vvportal.viewer.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bravano.vvportal.listener.VideoPageListener;

/**
 * The video surface of the viewer's video links and of the full-screen video: it reports single
 * taps to its gesture listener and size changes to its callback.
 */
public class VideoView extends android.widget.VideoView {

	public interface Callback {
		void onVideoSizeChanged();
	}

	private VideoPageListener gestureListener;
	private Callback sizeListener;
	private final GestureDetector detector;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (gestureListener != null) gestureListener.onSingleTap();
				return true;
			}
		});
	}

	public void setFSVVGestureListener(VideoPageListener listener) {
		gestureListener = listener;
	}

	public void setVideoSizeChangeListener(Callback callback) {
		sizeListener = callback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector sees every event and super runs only when it does not handle one, so a down
		// never reaches the platform view.
		return detector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeListener != null) sizeListener.onVideoSizeChanged();
	}
}
