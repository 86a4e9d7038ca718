/*
 * Hears a request's outcome: its result as an array of strings, or an error.
 */
package com.bravano.vvportal.interfaces;

public interface ITypeRequestListener {

	void onResponse(String[] result);

	void onError();
}
