/*
 * Fetches a page's channels from the portal, turns them into Channel, Series and Book objects,
 * stores them through BookStoreAndSetDAO and reports the outcome by local broadcast. The request
 * goes out through RequestWorker.post, and the answer is parsed and saved on the app's executor
 * service. A network error, a status other than 1, or an exception while parsing or saving each
 * end in the fail broadcast with the same page type, so a listener can tell which page the result
 * is for.
 */
package com.bravano.vvportal.worker;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The book-set pages' channels: asked of the portal for the member, kept in the database
 * (BookStoreAndSetDAO, by page type), announced as "book_set_data_success" or "book_set_data_fail"
 * (key_worker_data: the page type).
 */
public class BookSetWorker {

	/** The bookshelf's home page (the page type the viewers read a package's series from). */
	public static final int PAGE_TYPE_BOOK_SET = 5;
	/** The book store's recommend and discover pages, asked of the portal as "getBookStoreData". */
	public static final int PAGE_TYPE_STORE_RECOMMEND = 1;
	public static final int PAGE_TYPE_STORE_DISCOVER = 2;

	/**
	 * Page type 5 is sent as "getBookSetData" and any other value as "getBookStoreData"; for
	 * example, PAGE_TYPE_STORE_DISCOVER goes out as "getBookStoreData" with pageType=2.
	 */
	public static void requestBookSetData(String volleyTag, final int pageType) {
		Map<String, String> params = new HashMap<>();
		params.put("pageType", String.valueOf(pageType));
		params.put("companyId", String.valueOf(MyApplication.instance.appInfo.companyId));
		// Without a logged-in member, the request carries only pageType and companyId.
		if (MyApplication.instance.member != null)
			params.put("userId", String.valueOf(MyApplication.instance.member.id));
		RequestWorker.post(volleyTag, pageType == PAGE_TYPE_BOOK_SET ? "getBookSetData" : "getBookStoreData", params, new VVPRequestCallback() {
			@Override
			public void onResponse(final String s) {
				MyApplication.instance.executorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(s);
							// A missing status reads as 0, so it also ends in the fail broadcast.
							if (json.optInt("status") != 1) {
								send("book_set_data_fail", pageType);
								return;
							}
							// The data is saved before the success broadcast, so a listener
							// reading the DAO on success finds the new channels. A missing
							// "channels" array throws and ends in the catch.
							BookStoreAndSetDAO.getInstance().saveBookSetData(pageType, parseChannels(json.getJSONArray("channels")));
							send("book_set_data_success", pageType);
						} catch (Exception e) {
							LogTool.error(e);
							send("book_set_data_fail", pageType);
						}
					}
				});
			}

			@Override
			public void onError() {
				// A network error sends the fail broadcast directly, without going through the
				// executor.
				send("book_set_data_fail", pageType);
			}
		});
	}

	private static void send(String action, int pageType) {
		Intent intent = new Intent(action);
		intent.putExtra("key_worker_data", pageType);
		BroadcastTool.sendLocalBroadcast(intent);
	}

	/**
	 * "type" and "series" are required on each channel, and one bad channel fails the whole list.
	 * name defaults to "", showInClient to true and pageLineCount to 1.
	 */
	public static ArrayList<Channel> parseChannels(JSONArray array) throws JSONException {
		ArrayList<Channel> channels = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject c = array.getJSONObject(i);
			Channel channel = new Channel();
			channel.name = c.optString("name");
			channel.type = c.getInt("type");
			channel.showInClient = c.optBoolean("showInClient", true);
			channel.pageLineCount = c.optInt("pageLineCount", 1);
			JSONArray seriesArray = c.getJSONArray("series");
			for (int j = 0; j < seriesArray.length(); j++) {
				channel.seriesList.add(parseSeries(seriesArray.getJSONObject(j)));
			}
			channels.add(channel);
		}
		return channels;
	}

	/** A series of the portal's answers, with its books. */
	public static Series parseSeries(JSONObject s) throws JSONException {
		Series series = new Series();
		// id and "books" are required; the other fields default to "" or 0.
		series.id = s.getInt("id");
		series.name = s.optString("name");
		series.companyId = s.optInt("companyId");
		series.companyIdentifier = s.optString("companyIdentifier");
		series.identifier = s.optString("identifier");
		series.cover = s.optString("cover");
		series.thumb = s.optString("thumb");
		JSONArray books = s.getJSONArray("books");
		for (int k = 0; k < books.length(); k++) {
			// Each book is parsed by the same rules as the book of a scanned code.
			series.mBooks.add(QRCodeWorker.parseBook(books.getJSONObject(k)));
		}
		return series;
	}
}
