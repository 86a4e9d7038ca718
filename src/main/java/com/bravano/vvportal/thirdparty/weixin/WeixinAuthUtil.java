package com.bravano.vvportal.thirdparty.weixin;

import com.bravano.vvportal.event.WXAuthEvent;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks WeChat to sign the user in (OAuth). WeChat answers through the app's WXEntryActivity with a
 * WXAuthEvent; a request WeChat does not take is answered here at once, as not signed in.
 */
public class WeixinAuthUtil {

	/** type names the purpose and comes back as the answer's state. */
	public static void sendAuth(IWXAPI api, int type) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = String.valueOf(type);
		if (!api.sendReq(req)) EventBus.getDefault().post(new WXAuthEvent(false, null, req.state));
	}
}
