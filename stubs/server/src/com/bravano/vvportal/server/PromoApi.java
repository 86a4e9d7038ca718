/*
 * Part of the portal server stand-in (see PortalServer): recharge, promotion and canvasser
 * requests. Recharge amounts come from data/promo/coins.json; a recharge order is paid only when
 * the payment result names its trade number, then the coins go to the member's wallet. A member's
 * promo summary and records come from data/promo/records.json; a checkout needs a WeChat sign-in
 * code and the member's whole balance of at least 10. Canvasser QR codes: data/promo/canvassers.json.
 */
package com.bravano.vvportal.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PromoApi {

	private final PortalServer server;
	private final Map<String, Double> wallets = new ConcurrentHashMap<>();
	private final Map<String, Double> promoBalances = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
	private final AtomicInteger nextOrder = new AtomicInteger(1);

	private PromoApi(PortalServer server) {
		this.server = server;
	}

	public static void register(PortalServer server) {
		PromoApi api = new PromoApi(server);
		server.api("getRechargeCoins", form -> api.known(form) ? PortalServer.ok(new JSONObject()
				.put("coins", server.readJson("promo/coins.json").getJSONArray("coins"))
				.put("balance", api.wallets.getOrDefault(form.get("userId"), 0d))) : api.unknown());
		server.api("createRechargeOrder", api::createOrder);
		server.api("confirmRechargeOrder", api::confirmOrder);
		server.api("getPromoRecords", api::promoRecords);
		server.api("promoCheckout", api::checkout);
		server.api("getCanvasserQr", form -> {
			if (!api.known(form)) return api.unknown();
			String name = server.readJson("promo/canvassers.json").optString(String.valueOf(form.get("qrParam")), null);
			if (name == null) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such canvasser");
			return PortalServer.ok(new JSONObject().put("dName", name)
					.put("qrText", server.baseUrl() + "/canvasser?p=" + form.get("qrParam")));
		});
	}

	private boolean known(Map<String, String> form) {
		return server.knowsApp(form);
	}

	private String unknown() throws Exception {
		return PortalServer.fail(PortalServer.STATUS_BAD_TOKEN, "unknown app token");
	}

	private String createOrder(Map<String, String> form) throws Exception {
		if (!known(form)) return unknown();
		JSONArray coins = server.readJson("promo/coins.json").getJSONArray("coins");
		for (int i = 0; i < coins.length(); i++) {
			JSONObject coin = coins.getJSONObject(i);
			if (String.valueOf(coin.getInt("id")).equals(form.get("coinId")) && coin.getString("price").equals(form.get("price"))) {
				String orderId = "recharge" + nextOrder.getAndIncrement();
				orders.put(orderId, new JSONObject().put("userId", form.get("userId")).put("price", coin.getString("price")));
				JSONObject answer = new JSONObject().put("orderId", orderId)
						.put("orderInfo", "out_trade_no=" + orderId + "&subject=recharge&total_amount=" + coin.getString("price"));
				if ("1".equals(form.get("payType"))) {
					answer.put("appId", "-1").put("partnerId", "portal").put("prepayId", orderId).put("nonceStr", orderId)
							.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("packageValue", "Sign=WXPay").put("sign", orderId);
				}
				return PortalServer.ok(answer);
			}
		}
		return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such amount");
	}

	private String confirmOrder(Map<String, String> form) throws Exception {
		String orderId = form.get("orderId");
		JSONObject order = orderId == null ? null : orders.get(orderId);
		String result = form.get("result");
		if (order == null || result == null || !result.contains("out_trade_no=" + orderId)) return PortalServer.fail(PortalServer.STATUS_NOT_FOUND, "no such order");
		orders.remove(orderId);
		wallets.merge(order.getString("userId"), Double.parseDouble(order.getString("price")), Double::sum);
		return PortalServer.ok(new JSONObject());
	}

	private JSONObject promoData(String userId) throws Exception {
		JSONObject data = server.readJson("promo/records.json").optJSONObject(String.valueOf(userId));
		if (data == null) data = new JSONObject().put("summary", new JSONObject().put("balance", 0).put("monthIncome", 0).put("totalIncome", 0));
		JSONObject summary = data.getJSONObject("summary");
		summary.put("balance", promoBalances.getOrDefault(userId, summary.getDouble("balance")));
		return data;
	}

	private String promoRecords(Map<String, String> form) throws Exception {
		if (!known(form)) return unknown();
		return PortalServer.ok(promoData(form.get("userId")));
	}

	private String checkout(Map<String, String> form) throws Exception {
		if (!known(form)) return unknown();
		String userId = form.get("userId");
		double balance = promoData(userId).getJSONObject("summary").getDouble("balance");
		String code = form.get("code");
		if (code == null || code.isEmpty() || "null".equals(code)) return PortalServer.fail(4006, "not signed in to WeChat");
		if (balance < 10 || !String.valueOf(balance).equals(String.valueOf(Double.parseDouble(form.get("balance"))))) {
			return PortalServer.fail(4007, "balance does not allow a checkout");
		}
		promoBalances.put(userId, 0d);
		return PortalServer.ok(new JSONObject().put("balance", 0));
	}
}
