/*
 * Shares a text and an optional cover image to Weibo, then closes itself. onCreate reads the intro
 * and cover extras, registers with the Weibo share SDK, builds the auth objects and calls
 * sendWeibo at once. The activity finishes when an extra is missing, when it is recreated from
 * saved state, and on any share response, auth error, cancellation or activity result. A
 * session-valid token delivered to onComplete is stored through AccessTokenKeeper, and sendWeibo
 * reads the stored token back for each request.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.uiworker.ShareWorker;

public class ShareActivity extends Activity implements WeiboAuthListener, IWeiboHandler.Response {

    private IWeiboShareAPI weiboAPI;

    private AuthInfo authInfo;

    private SsoHandler ssoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UITool.setScreenPortAtPhone(this);

        Intent intent = getIntent();

        String intro = intent.getStringExtra("intro");
        String cover = intent.getStringExtra("cover");

        // Only a fresh launch sends. A recreated instance finishes at once, so one launch never
        // posts the share twice.
        if (savedInstanceState == null) {

            // Both extras are required: an empty or missing intro or cover ends the activity
            // before any SDK object is created.
            if (TextUtils.isEmpty(intro) || TextUtils.isEmpty(cover)) {
                finish();
                return;
            }

            weiboAPI = WeiboShareSDK.createWeiboAPI(MyApplication.instance, "YOUR_WEIBO_APP_KEY");
            weiboAPI.registerApp();

            authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://203.0.113.12/vp22", "");
            // onActivityResult forwards its result to ssoHandler, so the handler is built here
            // before the request goes out.
            ssoHandler = new SsoHandler(this, authInfo);

            sendWeibo(intro, ShareWorker.getThumbBitmap(cover));
        }
        else {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onComplete(Bundle bundle) {
        // 从 Bundle 中解析 Token
        Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
        // Only a session-valid token is written; an invalid one is dropped and the stored token is
        // left as it was.
        if (newToken.isSessionValid()) {
            // 保存 Token
            AccessTokenKeeper.writeAccessToken(MyApplication.instance, newToken);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the SSO handler first; the activity then closes whatever the outcome.
        ssoHandler.authorizeCallBack(requestCode, resultCode, data);

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Weibo client reports the share result through a new intent; handleWeiboResponse
        // decodes it and calls onResponse on this activity.
        weiboAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Every error code, success included, reaches default and closes the activity.
        switch (baseResp.errCode) {
            default:
                finish();
                break;
        }
    }

    public void sendWeibo(String content, Bitmap bitmap) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        TextObject textObject = new TextObject();
        // The share URL is appended right after the intro with no separator, e.g. "Great book"
        // plus a shareUrl of "/s/1" gives "Great book/s/1".
        textObject.text = content + MyApplication.instance.appInfo.shareUrl;
        weiboMessage.textObject = textObject;

        // getThumbBitmap can yield null, and then only the text is sent.
        if (bitmap != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            weiboMessage.imageObject = imageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the transaction id of this request.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(MyApplication.instance);

        // With no stored token, the request goes out with an empty token string.
        String token = "";

        if (accessToken != null) {
            token = accessToken.getToken();
        }

        weiboAPI.sendRequest(this, request, authInfo, token, this);

    }

    public void showToast(final int resId) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ShareActivity.this, resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
