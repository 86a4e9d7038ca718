/*
 * Carries a fixed map of form fields into a Volley StringRequest: Volley calls getParams when
 * building the POST body, and this returns the map given to the constructor.
 */
package com.bravano.vvportal.worker.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A portal request: form fields in, the answer's text out.
 */
public class VVPRequestString extends StringRequest {

	private final Map<String, String> params;

	public VVPRequestString(int method, String url, Map<String, String> params,
							Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		return params;
	}
}
