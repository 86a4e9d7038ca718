package com.bravano.vvportal.listener;

/** Gestures on a full-screen video: a single tap shows or hides its controls. */
public interface VideoPageListener {
	void onSingleTap();
}
