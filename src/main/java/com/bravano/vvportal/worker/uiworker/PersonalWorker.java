/*
 * Posts a request for one service's info to the portal and turns the reply into a single local
 * broadcast for whichever screen is listening. The request carries the service id and type, plus
 * the member id when one is set. The callback builds a fail intent first and switches to success
 * only when the reply parses and has status 1.
 */
package com.bravano.vvportal.worker.uiworker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.constants.LocalBroadAction;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests of the personal area.
 */
public class PersonalWorker {

	/**
	 * The one tag this worker passes to every RequestWorker.post call.
	 */
	private static final String VOLLEY_TAG = "volley_tag_personal_worker";

	/**
	 * Asks the portal for one service's info (the service page opened from a book or the personal
	 * page) and announces the answer: get_service_success with the service JSON (key_worker_data)
	 * or get_service_fail.
	 */
	public static void getServiceInfo(int serviceId, int serviceType) {
		Map<String, String> params = new HashMap<>();
		params.put("serviceId", String.valueOf(serviceId));
		params.put("serviceType", String.valueOf(serviceType));
		// A guest, with no member, is asked for without a userId.
		if (MyApplication.instance.member != null)
			params.put("userId", String.valueOf(MyApplication.instance.member.id));
		RequestWorker.post(VOLLEY_TAG, "getServiceInfo", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				// Starting from the fail intent means a parse error, or any status but 1, still
				// broadcasts a failure.
				Intent intent = new Intent(LocalBroadAction.GET_SERVICE_FAIL);
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") == 1) {
						intent = new Intent(LocalBroadAction.GET_SERVICE_SUCCESS);
						JSONObject service = json.optJSONObject("service");
						// A reply with no "service" object sends its whole text instead; for
						// example, {"status":1} goes out as that exact string.
						intent.putExtra("key_worker_data", service != null ? service.toString() : s);
					}
				} catch (JSONException e) {
					LogTool.error(e);
				}
				BroadcastTool.sendLocalBroadcast(intent);
			}

			@Override
			public void onError() {
				BroadcastTool.sendLocalBroadcast(new Intent(LocalBroadAction.GET_SERVICE_FAIL));
			}
		});
	}
}
