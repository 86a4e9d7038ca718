/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: the app's key, redirect address and scope for signing in.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		// Signing in on the web (the redirect address) isn't part of this stand-in.
	}
}
