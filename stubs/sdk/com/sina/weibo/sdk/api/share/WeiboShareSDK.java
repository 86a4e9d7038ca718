/*
 * Stand-in for the Weibo SDK (com.sina.weibo.sdk, 3.x), a sign-in and share service that can't be had here: the share API. As the SDK does with the Weibo app installed, a share request goes
 * to the Weibo app (package com.sina.weibo) as an intent carrying the message, the app key and the
 * token; the Weibo app answers by starting the sharing screen again with the result
 * (handleWeiboResponse). Without the Weibo app the request fails (onWeiboException).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_WEIBO_SHARE = "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY";
	public static final String EXTRA_APP_KEY = "_weibo_appKey";
	public static final String EXTRA_TOKEN = "_weibo_token";
	public static final String EXTRA_TRANSACTION = "_weibo_transaction";
	public static final String EXTRA_TEXT = "_weibo_message_text";
	public static final String EXTRA_IMAGE = "_weibo_message_image";
	public static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";

	public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean registerApp() {
				return context.getPackageManager().getLaunchIntentForPackage(WEIBO_PACKAGE) != null;
			}

			@Override
			public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
									   String token, WeiboAuthListener listener) {
				Intent intent = new Intent(ACTION_WEIBO_SHARE).setPackage(WEIBO_PACKAGE);
				intent.putExtra(EXTRA_APP_KEY, appKey);
				intent.putExtra(EXTRA_TOKEN, token);
				intent.putExtra(EXTRA_TRANSACTION, request.transaction);
				if (request.multiMessage.textObject != null) intent.putExtra(EXTRA_TEXT, request.multiMessage.textObject.text);
				if (request.multiMessage.imageObject != null) intent.putExtra(EXTRA_IMAGE, request.multiMessage.imageObject.imageData);
				try {
					activity.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					listener.onWeiboException(new WeiboException("The Weibo app is not installed"));
					return false;
				}
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_RESP_ERRCODE)) return false;
				BaseResponse response = new BaseResponse();
				response.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 2);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
