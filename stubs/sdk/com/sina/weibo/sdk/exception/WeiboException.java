/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: a failure of the service.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
