/*
 * Stand-in for the Tencent XG push SDK's XGPushTextMessage: a text (pass-through) message.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

	private final String content;

	XGPushTextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
