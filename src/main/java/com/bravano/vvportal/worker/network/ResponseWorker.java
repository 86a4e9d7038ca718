package com.bravano.vvportal.worker.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads portal answers.
 */
public class ResponseWorker {

	/**
	 * The update check's answer {"status":1,"update_book_id":id}: the id of the book that changed
	 * since it was downloaded, or -1 when none did (or the answer is no success).
	 */
	public static int parseUpdateInfo(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.optInt("status") != 1) return -1;
		return json.optInt("update_book_id", -1);
	}
}
