package com.bravano.vvportal.push;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The portal's push text messages, JSON {"action":...}. "kick" with the account that was signed in
 * on another device (the portal's releaseDevice): when that is the member signed in here, the
 * screens hear "action_been_kick" (the been-kicked dialog) and the device is logged out (a guest
 * member). Other messages are not for this app version and are dropped.
 */
public class PushMessageHandler {

	private static final String VOLLEY_TAG = "volley_tag_push_kick";

	public static void handleMessage(String content) {
		if (content == null) return;
		try {
			JSONObject message = new JSONObject(content);
			if ("kick".equals(message.optString("action"))) {
				Member member = MyApplication.instance.member;
				if (member != null && member.account != null && member.account.equals(message.optString("account"))) {
					BroadcastTool.sendLocalBroadcast(new Intent("action_been_kick"));
					LoginWorker.logout(VOLLEY_TAG);
				}
			}
		} catch (JSONException e) {
			LogTool.error(e);
		}
	}
}
