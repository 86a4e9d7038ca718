/*
 * Turns a recharge into a portal order and then a payment, and reports each outcome on the default
 * EventBus instead of returning it. requestOrder and startAlipay run their work on the
 * application's executor, so their events are posted from a worker thread; startWeixinPay runs on
 * the caller's thread. The PayItem carried by OrderInfoEvent is the one the two pay methods read:
 * Alipay uses orderInfo, WeChat uses appId through sign.
 */
package com.bravano.vvportal.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.PayItem;
import com.bravano.vvportal.event.PaySuccessEvent;
import com.bravano.vvportal.recharge.RechargeCoin;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Recharge payments: the portal makes the order (OrderInfoEvent), Alipay or WeChat pays it, the
 * portal confirms an Alipay payment (PaySuccessEvent). Anything else ends in PayFailEvent.
 */
public class PayUtil {

	public static void requestOrder(final int payType, final RechargeCoin coin) {
		MyApplication.instance.executorService.execute(() -> {
			Map<String, String> params = new HashMap<>();
			params.put("userId", String.valueOf(MyApplication.instance.member.id));
			params.put("payType", String.valueOf(payType));
			params.put("coinId", String.valueOf(coin.id));
			params.put("price", coin.price);
			// From here on, a network error, unparsable JSON, a status other than 1 or a missing
			// orderId is caught below and becomes PayFailEvent, and the portal's message is
			// dropped.
			try {
				JSONObject json = new JSONObject(RequestWorker.postSync("createRechargeOrder", params));
				if (json.optInt("status") != 1) throw new IllegalStateException(json.optString("message"));
				PayItem item = new PayItem();
				item.payType = payType;
				// orderId is required because getString throws when it is absent; the other fields
				// use optString and become empty text, since each pay method needs only its own
				// subset.
				item.orderId = json.getString("orderId");
				item.orderInfo = json.optString("orderInfo");
				item.appId = json.optString("appId");
				item.partnerId = json.optString("partnerId");
				item.prepayId = json.optString("prepayId");
				item.nonceStr = json.optString("nonceStr");
				item.timeStamp = json.optString("timeStamp");
				item.packageValue = json.optString("packageValue");
				item.sign = json.optString("sign");
				EventBus.getDefault().post(new OrderInfoEvent(item));
			} catch (Exception e) {
				EventBus.getDefault().post(new PayFailEvent());
			}
		});
	}

	/** Alipay answers "9000" for a payment made; the portal then confirms the order. */
	public static void startAlipay(final Activity activity, final PayItem item) {
		MyApplication.instance.executorService.execute(() -> {
			// payV2 blocks until the Alipay flow ends, which is why it runs on the executor.
			Map<String, String> result = new PayTask(activity).payV2(item.orderInfo, true);
			boolean paid = "9000".equals(result.get("resultStatus"));
			if (paid) {
				Map<String, String> params = new HashMap<>();
				params.put("orderId", item.orderId);
				// String.valueOf turns a missing result into the text "null" rather than failing.
				params.put("result", String.valueOf(result.get("result")));
				try {
					// Alipay's "9000" alone is not enough: paid stays true only if the portal
					// answers status 1, and a network or JSON failure counts as unpaid.
					paid = new JSONObject(RequestWorker.postSync("confirmRechargeOrder", params)).optInt("status") == 1;
				} catch (Exception e) {
					paid = false;
				}
			}
			// Each attempt posts exactly one event, success or failure.
			EventBus.getDefault().post(paid ? new PaySuccessEvent(item) : new PayFailEvent());
		});
	}

	/** WeChat answers through the app's WXPayEntryActivity; a request it does not take fails here. */
	public static void startWeixinPay(PayItem item, IWXAPI api) {
		PayReq req = new PayReq();
		req.appId = item.appId;
		req.partnerId = item.partnerId;
		req.prepayId = item.prepayId;
		req.nonceStr = item.nonceStr;
		req.timeStamp = item.timeStamp;
		req.packageValue = item.packageValue;
		req.sign = item.sign;
		// Only a refused request is reported here; when WeChat accepts it, nothing is posted here.
		if (!api.sendReq(req)) EventBus.getDefault().post(new PayFailEvent());
	}
}
