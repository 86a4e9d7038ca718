package com.bravano.vvportal.wxapi;

import com.bravano.vvportal.event.PaySuccessEvent;
import com.bravano.vvportal.pay.PayFailEvent;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.greenrobot.eventbus.EventBus;

/**
 * Where WeChat answers the app's pay requests (WeChat starts it by this name; it takes the intent
 * as WXEntryActivity does): a payment made is a PaySuccessEvent (the recharge page keeps its
 * order), anything else a PayFailEvent.
 */
public class WXPayEntryActivity extends WXEntryActivity {

	@Override
	public void onResp(BaseResp resp) {
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			EventBus.getDefault().post(resp.errCode == BaseResp.ErrCode.ERR_OK ? new PaySuccessEvent((com.bravano.vvportal.entity.PayItem) null) : new PayFailEvent());
		}
		finish();
	}
}
