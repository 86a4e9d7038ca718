package com.bravano.vvportal.network;

import java.util.Map;

/**
 * The answer of a portal request of the newer screens: the answer's body with its headers, or
 * the error. Called on the main thread.
 */
public interface DataCallback {

	void onSuccess(String response, Map<String, String> headers);

	void onError(Throwable e);
}
