/*
 * Stand-in for the Alipay SDK's payment call, a billing service that isn't rebuilt here. It takes
 * the order and always answers unpaid: resultStatus "6001" (the payment was not made), with the
 * order handed back in "result" untouched.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", "6001");
		result.put("memo", "not paid");
		result.put("result", orderInfo);
		return result;
	}
}
