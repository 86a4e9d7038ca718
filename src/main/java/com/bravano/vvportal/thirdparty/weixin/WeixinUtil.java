package com.bravano.vvportal.thirdparty.weixin;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;

/** Whether this build offers WeChat sign-in and pay (a setting of the app). */
public class WeixinUtil {

	public static boolean isWeixinEnabled() {
		return MyApplication.instance.getResources().getBoolean(R.bool.weixin_enabled);
	}
}
