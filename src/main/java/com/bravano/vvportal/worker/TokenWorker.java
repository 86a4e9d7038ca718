/*
 * Brings the app to a ready state in three independent steps: tokens, then the member, then the
 * app's settings. The tokens and the member are read from PrefsWorker where stored; otherwise
 * they, like the settings, are fetched with RequestWorker.post. Each result goes to PrefsWorker
 * and to the shared MyApplication.instance, and no value is returned to the caller. An answer
 * counts only when its status is 1. In the token and member steps, any other answer sends a
 * server-fail action and no answer at all sends a net-fail action.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;
import android.text.TextUtils;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.AppInfo;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The start's three steps against the portal: the device and app tokens, the member, the app's
 * settings. Each ends in a local broadcast that VVPTokenActivity listens for.
 */
public class TokenWorker {

	/**
	 * Every outcome leaves this class as a bare action Intent with no extras, so a listener learns
	 * only which action fired.
	 */
	private static void send(String action) {
		BroadcastTool.sendLocalBroadcast(new Intent(action));
	}

	/** Stored tokens are used as they are; without them the screen checks storage permission first. */
	public static void initToken(String volleyTag, int actType) {
		String deviceToken = PrefsWorker.getDeviceToken();
		String appToken = PrefsWorker.getAppToken();
		// Both tokens must be non-empty; one stored without the other counts as none and sends the
		// permission-check action.
		if (!TextUtils.isEmpty(deviceToken) && !TextUtils.isEmpty(appToken)) {
			MyApplication.instance.setAppToken(deviceToken, appToken);
			send("app_init_token_success");
		} else {
			send("app_init_token_check_permission");
		}
	}

	/** Asks the portal for new tokens; clearTime is when the stored ones were found empty. */
	public static void handleDBTokenIsEmpty(String volleyTag, int actType, long clearTime) {
		Map<String, String> params = new HashMap<>();
		params.put("packageName", MyApplication.instance.appInfo.packageName);
		params.put("osVersion", MyApplication.instance.appInfo.osVersion);
		params.put("clearTime", String.valueOf(clearTime));
		RequestWorker.post(volleyTag, "getToken", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					// optInt gives 0 when status is absent or not a number, so such an answer
					// fails like any status other than 1.
					if (json.optInt("status") != 1) {
						send("app_init_server_fail");
						return;
					}
					// Both tokens are read before putTokens, so an answer missing either one
					// throws into the catch and stores nothing.
					String deviceToken = json.getString("deviceToken");
					String appToken = json.getString("appToken");
					PrefsWorker.putTokens(deviceToken, appToken);
					// optLong gives 0 when serverTime is absent, and that 0 is still stored and
					// set.
					long serverTime = json.optLong("serverTime");
					PrefsWorker.putServerTime(serverTime);
					MyApplication.instance.serverTime = serverTime;
					MyApplication.instance.setAppToken(deviceToken, appToken);
					send("app_init_token_success");
				} catch (JSONException e) {
					LogTool.error(e);
					send("app_init_server_fail");
				}
			}

			@Override
			public void onError() {
				send("app_init_net_fail");
			}
		});
	}

	/** The stored member, else a new guest member from the portal. */
	public static void initUser(String volleyTag, final int actType) {
		Member stored = PrefsWorker.getMember();
		if (stored != null) {
			MyApplication.instance.member = stored;
			// With a stored member no request is made and success is broadcast before this call
			// returns.
			sendInitUserSuccess(actType);
			return;
		}
		RequestWorker.post(volleyTag, "getMember", new HashMap<String, String>(), new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") != 1) {
						send("app_init_server_fail");
						return;
					}
					// An answer with no member object, or a member without id or type, throws here
					// and stores nothing.
					Member member = parseMember(json.getJSONObject("member"));
					PrefsWorker.putMember(member);
					MyApplication.instance.member = member;
					sendInitUserSuccess(actType);
				} catch (JSONException e) {
					LogTool.error(e);
					send("app_init_server_fail");
				}
			}

			@Override
			public void onError() {
				send("app_init_net_fail");
			}
		});
	}

	/**
	 * id and type use getInt and throw JSONException when absent or not numeric; the three strings
	 * use optString and become empty instead.
	 */
	public static Member parseMember(JSONObject json) throws JSONException {
		Member member = new Member();
		member.id = json.getInt("id");
		member.type = json.getInt("type");
		member.account = json.optString("account");
		member.loginToken = json.optString("loginToken");
		member.nickName = json.optString("nickName");
		return member;
	}

	public static void sendInitUserSuccess(int actType) {
		send("app_init_member_success");
	}

	/** The app's settings: its type (which main screen), the scan button and the rest. */
	public static void getAppInfo(String volleyTag, int actType) {
		RequestWorker.post(volleyTag, "getAppInfo", new HashMap<String, String>(), new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") != 1) {
						send("app_get_app_info_fail");
						return;
					}
					JSONObject app = json.getJSONObject("app");
					// appType and the getString fields throw when missing and fail the whole step,
					// but values set before the throw, such as the app type, stay set.
					MyApplication.instance.setAppType(app.getInt("appType"));
					MyApplication.instance.setScanShowState(app.optInt("scanShowState"));
					MyApplication.instance.setting.is_scan_button_sw = app.optInt("scanShowState");
					MyApplication.instance.setRestOfAppInfoFields(app.getInt("companyId"), app.getString("companyIdentifier"),
							app.getString("appIdentifier"), app.optString("coinName"), app.getString("speedUrl"), app.optString("shareUrl"));
					// info refers to the shared appInfo object itself, so these writes change it
					// for the whole app.
					AppInfo info = MyApplication.instance.appInfo;
					info.accountId = app.optString("accountId");
					info.domain = app.optString("domain");
					info.accountRandom = app.optString("accountRandom");
					info.dataVersion = app.optString("dataVersion");
					info.dataType = app.optString("dataType");
					info.currencyUnit = app.optString("currencyUnit");
					send("app_get_app_info_success");
				} catch (JSONException e) {
					LogTool.error(e);
					send("app_get_app_info_fail");
				}
			}

			@Override
			public void onError() {
				// No answer and a bad answer send the same action here, while the token and member
				// steps tell them apart.
				send("app_get_app_info_fail");
			}
		});
	}
}
