package com.bravano.vvportal.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravano.vvportal.event.WXAuthEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * Where WeChat answers the app's sign-in requests (WeChat starts it by this name): the answer goes
 * to the waiting page as a WXAuthEvent, then the screen closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		if (!WXAPIFactory.createWXAPI(this, "-1", true).handleIntent(intent, this)) finish();
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp auth = (SendAuth.Resp) resp;
			EventBus.getDefault().post(new WXAuthEvent(auth.errCode == BaseResp.ErrCode.ERR_OK, auth.code, auth.state));
		}
		finish();
	}
}
