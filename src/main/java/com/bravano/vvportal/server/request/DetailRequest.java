package com.bravano.vvportal.server.request;

import android.content.Intent;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.entity.SeriesDetailData;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.network.DataCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.util.BroadcastRegistry;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A series' detail page's work: the series' detail from the portal, and adding it to the member's
 * collection (kept on the device, as the shelf keeps it). The outcomes go to the page that asked as
 * the broadcasts "detail_success" or "detail_fail" followed by its tag, with its flag
 * (KEY_WORKER_FLAG) and the detail (KEY_WORKER_DATA) or whether it was an add (IS_ADD).
 */
public class DetailRequest {

	/** Asks the portal for the item's detail (a book, or a series); the answer's body goes to callback. */
	public static void requestDetail(boolean isBook, int id, String identifier, int companyId, String companyIdentifier,
									 String tag, DataCallback callback) {
		Map<String, String> params = new HashMap<>();
		params.put("itemId", String.valueOf(id));
		params.put("itemType", isBook ? "1" : "2");
		params.put("identifier", identifier);
		params.put("companyId", String.valueOf(companyId));
		params.put("companyIdentifier", companyIdentifier);
		RequestWorker.postData(tag, "getSeriesDetail", params, callback);
	}

	/**
	 * Reads the portal's answer for the member: a series the portal knows goes to the page with
	 * whether it is in the member's collection; anything else is a failure.
	 */
	public static void dispatchResult(final String tag, final int flag, final String rsp, final int userId, boolean showLoading) {
		MyApplication.instance.executorService.execute(() -> {
			Intent intent = new Intent("detail_fail" + tag);
			try {
				JSONObject json = new JSONObject(rsp);
				if (json.optInt("status") == 1) {
					SeriesDetailData data = new SeriesDetailData();
					data.resultCode = 1;
					data.message = json.optString("message");
					data.series = parseSeries(json.getJSONObject("series"));
					data.mode = BookStoreAndSetDAO.getInstance().isColl(userId, data.series.id, 2) ? 1 : 0;
					intent = new Intent("detail_success" + tag).putExtra("KEY_WORKER_DATA", data);
				}
			} catch (Exception e) {
				LogTool.error(e);
			}
			BroadcastRegistry.sendLocalBroadcast(intent.putExtra("KEY_WORKER_FLAG", flag));
		});
	}

	/** Adds the item (itemType 1 book, 2 series) to the member's collection; the detail pages hear of it. */
	public static void addCollection(final String tag, final int flag, final int userId, final int itemId, final int itemType,
									 final int companyId, final String companyIdentifier, final String identifier, final boolean isAdd) {
		MyApplication.instance.executorService.execute(() -> {
			boolean added = false;
			try {
				BookStoreAndSetDAO.getInstance().addColl(userId, itemId, itemType, companyId, companyIdentifier, identifier);
				added = true;
			} catch (Exception e) {
				LogTool.error(e);
			}
			BroadcastRegistry.sendLocalBroadcast(new Intent((added ? "detail_success" : "detail_fail") + tag)
					.putExtra("KEY_WORKER_FLAG", flag).putExtra("IS_ADD", isAdd));
			if (added) BroadcastTool.sendBookAddCollToDetail(itemId);
		});
	}

	/** A series as a store row has it, with what its detail adds: where it comes from, its kind, whether it is bought. */
	private static Series parseSeries(JSONObject json) throws Exception {
		Series series = BookSetWorker.parseSeries(json);
		series.sourceType = json.optInt("sourceType");
		series.bookType = json.optInt("bookType");
		series.purchased = json.optBoolean("purchased");
		return series;
	}
}
