package com.bravano.vvportal.worker;

import android.content.Intent;
import android.view.View;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.QRResult;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * What a scanned code means and does: the portal reads the code, activates it or names the item it
 * opens; the outcome goes to the screens as qr_worker_success / qr_worker_fail.
 */
public class QRCodeWorker {

	/** The scan button shows when the app's settings say so. */
	public static void setBtnScanVisible(View btnScan) {
		btnScan.setVisibility(MyApplication.instance.appInfo.scanShowState == 1 ? View.VISIBLE : View.GONE);
	}

	/** Asks the portal what the code opens; null when it is no code of the portal's. Worker threads only. */
	public static QRResult parseQRResult(String text, int memberId) {
		Map<String, String> params = new HashMap<>();
		params.put("code", text);
		params.put("userId", String.valueOf(memberId));
		String s = RequestWorker.postSync("parseQR", params);
		if (s == null) return null;
		try {
			JSONObject json = new JSONObject(s);
			if (json.optInt("status") != 1) return null;
			JSONObject qr = json.getJSONObject("qr");
			QRResult result = new QRResult();
			result.openType = qr.getInt("openType");
			result.payStatus = qr.optInt("payStatus");
			result.itemId = qr.optInt("itemId");
			result.itemType = qr.optInt("itemType");
			result.companyId = qr.optInt("companyId");
			result.companyIdentifier = qr.optString("companyIdentifier");
			result.itemIdentifier = qr.optString("itemIdentifier");
			result.userId = memberId;
			return result;
		} catch (JSONException e) {
			LogTool.error(e);
			return null;
		}
	}

	/** An activation code (openType 0) is activated for the user; any other code goes on to its item. */
	public static void qrActionWhetherActivate(final QRResult qrResult) {
		if (qrResult.openType != 0) {
			qrActionWithItemExistCheck(qrResult, true);
			return;
		}
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = itemParams(qrResult);
				String s = RequestWorker.postSync("activate", params);
				int status = status(s);
				if (status == 1) {
					qrResult.activateSuccess = true;
					sendSuccess(qrResult, null);
				} else {
					sendFail(qrResult, status);
				}
			}
		});
	}

	/**
	 * Fetches the code's item. With check, a portal error ends in qr_worker_fail with its code;
	 * without it (after an error already shown) the item's action goes ahead.
	 */
	public static void qrActionWithItemExistCheck(final QRResult qrResult, final boolean check) {
		MyApplication.instance.executorService.execute(new Runnable() {
			@Override
			public void run() {
				String s = RequestWorker.postSync("getItem", itemParams(qrResult));
				int status = status(s);
				if (check && status != 1) {
					sendFail(qrResult, status);
					return;
				}
				sendSuccess(qrResult, saveBook(s));
			}
		});
	}

	/** The book of a getItem answer, or null; stored as the store's lists store theirs, so the shelf that a code adds it to shows it. */
	private static Book saveBook(String s) {
		Book book = null;
		try {
			JSONObject json = s == null ? null : new JSONObject(s);
			if (json != null && json.has("book")) book = parseBook(json.getJSONObject("book"));
			if (book != null) BookStoreAndSetDAO.getInstance().saveBook(book);
		} catch (JSONException | SQLException e) {
			LogTool.error(e);
		}
		return book;
	}

	/** A stored book as the portal lets the user open it now (and stored so); the stored one without an answer. Worker threads only. */
	public static Book requestBook(int userId, Book book) {
		QRResult item = new QRResult();
		item.userId = userId;
		item.itemId = book.id;
		item.itemType = 1;
		item.companyId = book.companyId;
		Book asked = saveBook(RequestWorker.postSync("getItem", itemParams(item)));
		return asked != null ? asked : book;
	}

	public static Book parseBook(JSONObject json) throws JSONException {
		Book book = new Book();
		book.id = json.getInt("id");
		book.type = json.optInt("type");
		book.name = json.optString("name");
		book.intro = json.optString("intro");
		book.author = json.optString("author");
		book.cover = json.optString("cover");
		book.charge = json.optInt("charge");
		book.payed = json.optInt("payed");
		book.trialPage = json.optInt("trialPage");
		book.companyId = json.optInt("companyId");
		book.companyIdentifier = json.optString("companyIdentifier");
		book.identifier = json.optString("identifier");
		book.price = json.optDouble("price", 0);
		book.oriPrice = json.optDouble("oriPrice", 0);
		return book;
	}

	private static Map<String, String> itemParams(QRResult qrResult) {
		Map<String, String> params = new HashMap<>();
		params.put("userId", String.valueOf(qrResult.userId));
		params.put("itemId", String.valueOf(qrResult.itemId));
		params.put("itemType", String.valueOf(qrResult.itemType));
		params.put("companyId", String.valueOf(qrResult.companyId));
		return params;
	}

	/** The answer's status; -1 when there is no answer. */
	private static int status(String s) {
		if (s == null) return -1;
		try {
			return new JSONObject(s).optInt("status", -1);
		} catch (JSONException e) {
			return -1;
		}
	}

	private static void sendSuccess(QRResult qrResult, Book book) {
		Intent intent = new Intent("qr_worker_success");
		intent.putExtra("bundle_key_qr_entity", qrResult);
		if (book != null) intent.putExtra("bundle_key_qr_data", book);
		BroadcastTool.sendLocalBroadcast(intent);
	}

	private static void sendFail(QRResult qrResult, int code) {
		Intent intent = new Intent("qr_worker_fail");
		intent.putExtra("bundle_key_qr_entity", qrResult);
		intent.putExtra("bundle_key_qr_data", code);
		BroadcastTool.sendLocalBroadcast(intent);
	}
}
