package com.bravano.vvportal.alipay;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The member's purchases on the portal.
 */
public class AlipayWorker {

	private static final String VOLLEY_TAG = "volley_tag_alipay_worker";

	/** The portal's answer to an order for an item the member has bought already. */
	public static final int STATUS_ALREADY_BOUGHT = 4005;

	/**
	 * Buys an item (lessonIds, when given, names the lessons of the item bought): the portal makes
	 * the order, Alipay pays it, the portal confirms the payment.
	 * A payment, or an item bought before, ends in the pay-success broadcast; anything else in
	 * "action_pay_fail" with the reason in key_worker_data.
	 */
	public static void pay(final Activity activity, String volleyTag, final int itemId, final int itemType, final int bookType,
						   final String name, final int companyId, final String companyIdentifier, final String identifier,
						   final String lessonIds) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<>();
				params.put("userId", String.valueOf(MyApplication.instance.member.id));
				params.put("itemId", String.valueOf(itemId));
				params.put("itemType", String.valueOf(itemType));
				params.put("bookType", String.valueOf(bookType));
				params.put("name", name);
				params.put("companyId", String.valueOf(companyId));
				params.put("companyIdentifier", companyIdentifier);
				params.put("identifier", identifier);
				if (lessonIds != null) params.put("lessonIds", lessonIds);
				try {
					JSONObject order = answer(RequestWorker.postSync("createOrder", params));
					if (order.optInt("status") == STATUS_ALREADY_BOUGHT) {
						BroadcastTool.sendPaySuccessBroadcast(itemId, itemType);
						return;
					}
					if (order.optInt("status") != 1) {
						payFail(order.optString("message"));
						return;
					}
					Map<String, String> result = new PayTask(activity).payV2(order.getString("orderInfo"), true);
					if (!"9000".equals(result.get("resultStatus"))) {
						payFail(result.get("memo"));
						return;
					}
					Map<String, String> confirm = new HashMap<>();
					confirm.put("orderId", order.getString("orderId"));
					confirm.put("result", result.get("result"));
					JSONObject confirmed = answer(RequestWorker.postSync("confirmOrder", confirm));
					if (confirmed.optInt("status") == 1) {
						BroadcastTool.sendPaySuccessBroadcast(itemId, itemType);
					} else {
						payFail(confirmed.optString("message"));
					}
				} catch (JSONException e) {
					LogTool.error(e);
					payFail(null);
				}
			}
		});
	}

	/** The answer's JSON; no answer reads as a failure without a message. */
	private static JSONObject answer(String s) throws JSONException {
		return s == null ? new JSONObject().put("status", -1) : new JSONObject(s);
	}

	private static void payFail(String message) {
		Intent intent = new Intent("action_pay_fail");
		intent.putExtra("key_worker_data", message);
		BroadcastTool.sendLocalBroadcast(intent);
	}

	/**
	 * Asks the portal for purchases that were paid but never confirmed to this device, and
	 * announces each one as paid.
	 */
	public static void checkBuyError() {
		if (MyApplication.instance.member == null) return;
		Map<String, String> params = new HashMap<>();
		params.put("userId", String.valueOf(MyApplication.instance.member.id));
		RequestWorker.post(VOLLEY_TAG, "checkBuyError", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") != 1) return;
					JSONArray items = json.getJSONArray("items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						BroadcastTool.sendPaySuccessBroadcast(item.getInt("id"), item.getInt("type"));
					}
				} catch (JSONException e) {
					LogTool.error(e);
				}
			}

			@Override
			public void onError() {
				// Checked again at the next start.
			}
		});
	}

	/** Fetches the user's purchases; "has_got_purchase" carries them (key_worker_data, JSON) to the screens. */
	public static void getBuyList(int userId) {
		Map<String, String> params = new HashMap<>();
		params.put("userId", String.valueOf(userId));
		RequestWorker.post(VOLLEY_TAG, "getBuyList", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") != 1) return;
					Intent intent = new Intent("has_got_purchase");
					intent.putExtra("key_worker_data", json.getJSONArray("items").toString());
					BroadcastTool.sendLocalBroadcast(intent);
				} catch (JSONException e) {
					LogTool.error(e);
				}
			}

			@Override
			public void onError() {
				// The list is asked for again with the next purchase or scan.
			}
		});
	}
}
