package com.bravano.vvportal.callback;

/** A detail view the host shows while its library view is up and hides in the personal view. */
public interface DetailController {

	void onShow();

	void onHide();
}
