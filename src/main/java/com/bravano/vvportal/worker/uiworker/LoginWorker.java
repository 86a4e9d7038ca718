package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.TokenWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging in with a VVP account, and telling the screens about it.
 */
public class LoginWorker {

	/** The portal's answer when the account is signed in on too many devices. */
	public static final int STATUS_DEVICE_LIMIT = 4003;

	public static void sendLoginBroadcast() {
		BroadcastTool.sendLocalBroadcast(new Intent("action_login_success"));
	}

	/**
	 * Logs the member out: the device gets a new guest member from the portal, and the screens
	 * hear "action_logout_success"; without an answer the member stays ("action_logout_fail").
	 */
	public static void logout(String tag) {
		RequestWorker.post(tag, "getMember", new HashMap<String, String>(), new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") == 1) {
						Member guest = TokenWorker.parseMember(json.getJSONObject("member"));
						PrefsWorker.putMember(guest);
						MyApplication.instance.member = guest;
						BroadcastTool.sendLocalBroadcast(new Intent("action_logout_success"));
						return;
					}
				} catch (JSONException e) {
					LogTool.error(e);
				}
				BroadcastTool.sendLocalBroadcast(new Intent("action_logout_fail"));
			}

			@Override
			public void onError() {
				BroadcastTool.sendLocalBroadcast(new Intent("action_logout_fail"));
			}
		});
	}

	public static void login(String tag, final String account, final String pass) {
		Map<String, String> params = new HashMap<>();
		params.put("account", account);
		params.put("password", pass);
		RequestWorker.post(tag, "login", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				parseLogin(s, account, pass, true);
			}

			@Override
			public void onError() {
				BroadcastTool.sendLocalBroadcast(new Intent("action_worker_login_fail"));
			}
		});
	}

	/**
	 * Reads a login answer: a member logs in (action_worker_login_success, type 1); an account on
	 * too many devices asks to release one (action_worker_login_kick) when kickAllowed; anything
	 * else fails with the portal's message (action_worker_login_fail).
	 */
	public static void parseLogin(String s, String account, String pass, boolean kickAllowed) {
		Intent intent;
		try {
			JSONObject json = new JSONObject(s);
			int status = json.optInt("status");
			if (status == 1) {
				Member member = TokenWorker.parseMember(json.getJSONObject("member"));
				PrefsWorker.putMember(member);
				MyApplication.instance.member = member;
				intent = new Intent("action_worker_login_success");
				intent.putExtra("key_worker_data", 1);
			} else if (status == STATUS_DEVICE_LIMIT && kickAllowed) {
				intent = new Intent("action_worker_login_kick");
				intent.putExtra("key_worker_data", account);
				intent.putExtra("key_worker_data_2", pass);
			} else {
				intent = new Intent("action_worker_login_fail");
				intent.putExtra("key_worker_data", json.optString("message"));
			}
		} catch (JSONException e) {
			LogTool.error(e);
			intent = new Intent("action_worker_login_fail");
		}
		BroadcastTool.sendLocalBroadcast(intent);
	}
}
