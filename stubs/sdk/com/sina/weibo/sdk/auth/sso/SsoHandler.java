/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: the Weibo app's sign-in (SSO). The sign-in screen's result comes back through
 * authorizeCallBack; for the SSO request code it goes to the activity when it listens
 * (WeiboAuthListener): a token (extra access_token) completes, a cancel cancels.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	public static final int REQUEST_CODE_SSO_AUTH = 32973;

	private final Activity activity;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.activity = activity;
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO_AUTH || !(activity instanceof WeiboAuthListener)) return;
		WeiboAuthListener listener = (WeiboAuthListener) activity;
		if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else {
			listener.onWeiboException(new WeiboException("Weibo sign-in failed"));
		}
	}
}
