/*
 * Hears a request's outcome: its answer as one string, or an error.
 */
package com.bravano.vvportal.interfaces;

public interface VVPRequestCallback {

	void onResponse(String s);

	void onError();
}
