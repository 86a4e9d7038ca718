package com.bravano.vvportal.logger;

import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the portal what a member did with a news item (up-voted or shared it), with the item's
 * count after the action. Nothing waits for the answer.
 */
public class NewsActionLogger {

	public static final String VOLLEY_TAG = "volley_tag_news_action";

	public static void logUp(int newsId, int channelId, int count) {
		log("up", newsId, channelId, count);
	}

	public static void logShare(int newsId, int channelId, int count) {
		log("share", newsId, channelId, count);
	}

	private static void log(String action, int newsId, int channelId, int count) {
		Map<String, String> params = new HashMap<>();
		params.put("action", action);
		params.put("newsId", String.valueOf(newsId));
		params.put("channelId", String.valueOf(channelId));
		params.put("count", String.valueOf(count));
		RequestWorker.post(VOLLEY_TAG, "newsAction", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				LogTool.i("newsAction " + action + ": " + s);
			}

			@Override
			public void onError() {
				LogTool.i("newsAction " + action + ": no answer");
			}
		});
	}
}
