package com.bravano.vvportal.network;

import android.util.Pair;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.Single;

/**
 * Portal requests of the newer screens as Rx sources.
 */
public class NetworkUtil {

	/**
	 * Uploads study-time records ({"ht":header,"st":events}) to the portal's postStudyTime with the
	 * device id, data version, data type and time (did, dv, dt, dp). The request runs on the thread
	 * that subscribes (a worker thread); it gives the answer's body with the data sent, or fails with
	 * an IOException when no answer came.
	 */
	public static Single<Pair<String, JSONObject>> postStudyTime(final JSONObject data, final String did, final String dv,
															   final String dt, final String dp) {
		return Single.fromCallable(() -> {
			Map<String, String> params = new HashMap<>();
			params.put("data", data.toString());
			params.put("did", did);
			params.put("dv", String.valueOf(dv));
			params.put("dt", String.valueOf(dt));
			params.put("dp", dp);
			String body = RequestWorker.postSync("postStudyTime", params);
			if (body == null) throw new IOException("postStudyTime: no answer");
			return new Pair<>(body, data);
		});
	}

	/**
	 * Streaming is blocked on a mobile network until the member allows it (the no-wifi dialog
	 * asks); no network blocks it too.
	 */
	public static boolean isNetworkBlocked() {
		int status = RequestWorker.getWifiStatus();
		return status == 0 || status == 1 && !MyApplication.instance.mobileDownload;
	}

	/** Stored data of a kind (10: the promo records) is asked for again after this long. */
	private static final long UPDATE_INTERVAL = 30 * 60 * 1000L;

	public static boolean isNetworkAvailable() {
		return RequestWorker.networkIsAvailable();
	}

	public static boolean isConnected() {
		return RequestWorker.networkIsAvailable();
	}

	/** Whether the stored data of the kind is missing or older than UPDATE_INTERVAL. */
	public static boolean needsUpdate(DbSession session, int type) {
		return System.currentTimeMillis() - session.time(updateKey(type)) > UPDATE_INTERVAL;
	}

	/** Notes that the data of the kind was just stored. */
	public static void markUpdated(DbSession session, int type) {
		session.put(updateKey(type), String.valueOf(MyApplication.instance.member.id));
	}

	private static String updateKey(int type) {
		return "update_" + type + "_" + MyApplication.instance.member.id;
	}

	/** The recharge amounts and the member's balance. */
	public static void getRechargeCoins(DataCallback callback) {
		post("getRechargeCoins", new HashMap<String, String>(), callback);
	}

	/** The member's promo summary and records. */
	public static void requestPromoRecords(DataCallback callback) {
		post("getPromoRecords", new HashMap<String, String>(), callback);
	}

	/** Pays the promo balance out to the WeChat account the sign-in code names. */
	public static void requestPromoCheckout(String balance, String code, String state, DataCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("balance", balance);
		params.put("code", code);
		params.put("state", state);
		post("promoCheckout", params, callback);
	}

	/** The canvasser's QR code for the parameter. */
	public static void requestCanvasserQr(DataCallback callback, String qrParam) {
		Map<String, String> params = new HashMap<>();
		params.put("qrParam", qrParam);
		post("getCanvasserQr", params, callback);
	}

	/** Posts for the member; the answer (or an error) comes back on the main thread. */
	private static void post(String api, Map<String, String> params, final DataCallback callback) {
		params.put("userId", String.valueOf(MyApplication.instance.member.id));
		RequestWorker.post("volley_tag_network_util", api, params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				callback.onSuccess(s, Collections.<String, String>emptyMap());
			}

			@Override
			public void onError() {
				callback.onError(new IOException(api + ": no answer"));
			}
		});
	}

	/**
	 * Whether data of the kind (with its id and code) for the library must be asked for again: when
	 * it was never asked for or is older than UPDATE_INTERVAL. Asking is noted now. force asks anyway.
	 */
	public static boolean shouldRequest(DbSession session, int kind, int id, int code, int bookId, String bookIdf, boolean force) {
		boolean own = session == null;
		if (own) session = com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().openSession();
		try {
			String key = "ml_req_" + kind + "_" + id + "_" + code + "_" + bookId;
			boolean due = System.currentTimeMillis() - session.time(key) > UPDATE_INTERVAL;
			if (due) session.put(key, bookIdf);
			return due || force && isNetworkAvailable();
		} finally {
			if (own) com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().closeSession();
		}
	}

	private static Map<String, String> form(String... kv) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
		return params;
	}

	/** The pages of a library. */
	public static void requestPageList(String tag, String code, String bookId, DataCallback callback)
			throws org.json.JSONException, java.io.UnsupportedEncodingException {
		RequestWorker.postData(tag, "getMicroLibPages", form("code", code, "bookId", bookId), callback);
	}

	/** The blocks of a page of a library and the library's page settings. */
	public static void requestPageDetail(String tag, String pageId, String bookId, DataCallback callback)
			throws org.json.JSONException, java.io.UnsupportedEncodingException {
		RequestWorker.postData(tag, "getMicroLibPage", form("pageId", pageId, "bookId", bookId), callback);
	}

	/** An item with its content. */
	public static void requestItemDetail(String tag, DataCallback callback, String bookId, int libId, int itemId)
			throws org.json.JSONException, java.io.UnsupportedEncodingException {
		RequestWorker.postData(tag, "getMicroLibItem", form("bookId", bookId, "libId", String.valueOf(libId),
				"itemId", String.valueOf(itemId)), callback);
	}

	/** A page of a group's items with the group. */
	public static void requestGroupDetail(String tag, DataCallback callback, String bookId, int page, int pageSize,
			String groupId, String groupCode, String sort) throws org.json.JSONException, java.io.UnsupportedEncodingException {
		RequestWorker.postData(tag, "getMicroLibGroup", form("bookId", bookId, "page", String.valueOf(page),
				"pageSize", String.valueOf(pageSize), "groupId", groupId, "groupCode", groupCode, "sort", sort), callback);
	}

	/** A page of the items matching the keyword in the whole library. */
	public static void searchAll(String tag, DataCallback callback, String bookId, String searchKey, String keyword,
			int page, int pageSize, int componentId) throws org.json.JSONException, java.io.UnsupportedEncodingException {
		searchInCategory(tag, callback, bookId, searchKey, keyword, page, pageSize, componentId, "");
	}

	/** A page of the items matching the keyword in one category of the search component. */
	public static void searchInCategory(String tag, DataCallback callback, String bookId, String searchKey, String keyword,
			int page, int pageSize, int componentId, String category) throws org.json.JSONException, java.io.UnsupportedEncodingException {
		RequestWorker.postData(tag, "searchMicroLib", form("bookId", bookId, "searchKey", searchKey, "keyword", keyword,
				"page", String.valueOf(page), "pageSize", String.valueOf(pageSize), "componentId", String.valueOf(componentId),
				"category", category), callback);
	}

	/** The categories under the root; on the subscribing thread, the body with the root id. */
	public static Single<Pair<String, String>> getMicroLibCates(final String bookId, final String cateId) {
		return sync("getMicroLibCates", form("bookId", bookId, "cateId", cateId), cateId);
	}

	/** A page of a category's items. */
	public static Single<Pair<String, String>> getCateBooks(String bookId, String companyId, String cateId, String page, String pageSize) {
		return sync("getMicroLibCateItems", form("bookId", bookId, "companyId", companyId, "cateId", cateId,
				"page", page, "pageSize", pageSize), cateId);
	}

	private static Single<Pair<String, String>> sync(final String api, final Map<String, String> params, final String key) {
		return Single.fromCallable(() -> {
			if (MyApplication.instance.member != null) params.put("userId", String.valueOf(MyApplication.instance.member.id));
			String body = RequestWorker.postSync(api, params);
			if (body == null) throw new IOException(api + ": no answer");
			return new Pair<>(body, key);
		});
	}
}
