package com.bravano.vvportal.event;

/** WeChat's answer to a sign-in request: the code to hand to the portal, and the request's state. */
public class WXAuthEvent {

	public final boolean success;
	public final String code;
	public final String state;

	public WXAuthEvent(boolean success, String code, String state) {
		this.success = success;
		this.code = code;
		this.state = state;
	}
}
