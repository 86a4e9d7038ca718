/*
 * Zooms the image with a matrix scaled around the pinch's focus point. scale keeps the total zoom
 * so each step can be held between 1x and 4x. Taps reach the normal click handling.
 */
package com.bravano.vvportal.epubx.util;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/** An image two fingers zoom (1x..4x); a tap still clicks. */
public class PinchImageView extends AppCompatImageView {
	private final Matrix matrix = new Matrix();
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// f is the step that keeps scale within 1..4: at scale 3.5 a factor of 1.5 gives
				// 5.25, which is held to 4, so f is about 1.14.
				float f = Math.max(1f, Math.min(4f, scale * d.getScaleFactor())) / scale;
				scale *= f;
				matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// During a pinch the event is used here; otherwise the base view handles it, so a click
		// still works.
		return detector.isInProgress() || super.onTouchEvent(event);
	}
}
