/*
 * Stand-in for the Alipay SDK's payment call, a billing service that isn't rebuilt here. It takes
 * the order and answers unpaid: resultStatus "6001" (the payment was not made), with the order
 * handed back in "result" untouched; only a test may say the member paid (paid: "9000").
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

	/** Set by test code only: the member pays. */
	public static boolean paid;

	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<>();
		result.put("resultStatus", paid ? "9000" : "6001");
		result.put("memo", paid ? "paid" : "not paid");
		result.put("result", orderInfo);
		return result;
	}
}
