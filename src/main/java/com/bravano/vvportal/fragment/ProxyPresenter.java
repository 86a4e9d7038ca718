package com.bravano.vvportal.fragment;

/**
 * A page's presenter, which the page starts while it shows and stops when it hides.
 */
public interface ProxyPresenter {

	void subscribe();

	void unsubscribe();
}
