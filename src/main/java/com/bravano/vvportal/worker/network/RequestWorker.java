package com.bravano.vvportal.worker.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The portal's requests: POST &lt;server&gt;/api/&lt;name&gt; with form fields, a JSON answer; and the
 * network's state.
 */
public class RequestWorker {

	public static String getServerUrl() {
		return PrefsWorker.getServerUrl();
	}

	/** The fields every request carries: who the device and the app are. */
	private static Map<String, String> baseParams(Map<String, String> params) {
		Map<String, String> all = new HashMap<>(params);
		AppInfo appInfo = MyApplication.instance.appInfo;
		if (appInfo.deviceToken != null) all.put("deviceToken", appInfo.deviceToken);
		if (appInfo.appToken != null) all.put("appToken", appInfo.appToken);
		all.put("osId", String.valueOf(appInfo.osId));
		all.put("version", String.valueOf(appInfo.curVersionName));
		all.put("market", String.valueOf(MyApplication.instance.marketFlag));
		return all;
	}

	/** Sends the request through the app's queue; the answer or the error comes back on the main thread. */
	public static void post(String tag, String api, Map<String, String> params, final VVPRequestCallback callback) {
		VVPRequestString request = new VVPRequestString(Request.Method.POST, getServerUrl() + "/api/" + api, baseParams(params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						callback.onResponse(s);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callback.onError();
					}
				});
		request.setTag(tag);
		MyApplication.instance.addRequest(request);
	}

	/** Sends the request and waits for its answer; for worker threads only. Null on any failure. */
	public static String postSync(String api, Map<String, String> params) {
		RequestFuture<String> future = RequestFuture.newFuture();
		VVPRequestString request = new VVPRequestString(Request.Method.POST, getServerUrl() + "/api/" + api, baseParams(params), future, future);
		future.setRequest(request);
		MyApplication.instance.addRequest(request);
		try {
			return future.get(90, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			return null;
		}
	}

	/** 0 no network, 1 mobile, 2 wifi. */
	public static int getWifiStatus() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) return 0;
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	public static boolean networkIsAvailable() {
		return getWifiStatus() != 0;
	}

	/**
	 * On a mobile network, before the user has chosen whether to download there, asks (the no-wifi
	 * dialog) and returns true: downloading waits for the answer.
	 */
	public static boolean whetherSendNoWifiNotify(int bookId) {
		if (getWifiStatus() != 1 || MyApplication.instance.mobileDownloadChecked) return false;
		Intent intent = new Intent("action_net_connection_no_wifi");
		intent.putExtra("key_book_id", bookId);
		BroadcastTool.sendLocalBroadcast(intent);
		return true;
	}

	/** Frees a device seat of the account (logs the other device out), then logs in here. */
	public static void releaseDevice(String tag, VVPRequestCallback callback, String account, String pass, int type, String loginToken) {
		Map<String, String> params = new HashMap<>();
		params.put("account", account);
		params.put("password", pass);
		params.put("type", String.valueOf(type));
		params.put("loginToken", loginToken);
		post(tag, "releaseDevice", params, callback);
	}

	public static boolean isNetworkAvailable() {
		return networkIsAvailable();
	}

	/**
	 * Whether the stored detail of the library (kind checkType) is missing or older than an hour;
	 * force skips the age and asks whenever the network is up.
	 */
	public static boolean checkUpdate(com.bravano.vvportal.database.helper.session.DbSession session, int checkType, int libType,
			int companyId, int bookId, String bookIdf, boolean force) {
		if (!networkIsAvailable()) return false;
		long stored = session.time("ml_detail_" + libType + "_" + companyId);
		return stored == 0 || force || System.currentTimeMillis() - stored > 60 * 60 * 1000L;
	}

	/** The micro libraries of the app of the type (5), with their books and looks. */
	public static void requestBookDetail(String tag, String libType, com.bravano.vvportal.network.DataCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("libType", libType);
		postData(tag, "getMicroLibDetail", params, callback);
	}

	/** The member's stored interactions with the libraries (favourites). */
	public static void requestInteraction(String tag, com.bravano.vvportal.network.DataCallback callback) {
		postData(tag, "getMicroLibInteraction", new HashMap<String, String>(), callback);
	}

	/** A request of the member for the newer screens: the body, or an IOException, on the main thread. */
	public static void postData(String tag, final String api, Map<String, String> params,
			final com.bravano.vvportal.network.DataCallback callback) {
		if (MyApplication.instance.member != null) params.put("userId", String.valueOf(MyApplication.instance.member.id));
		post(tag == null ? "volley_tag_network_util" : tag, api, params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				callback.onSuccess(s, java.util.Collections.<String, String>emptyMap());
			}

			@Override
			public void onError() {
				callback.onError(new java.io.IOException(api + ": no answer"));
			}
		});
	}
}
