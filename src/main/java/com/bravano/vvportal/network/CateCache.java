/*
 * Turns the portal's JSON answers into stored data and EventBus events. Most methods first pass
 * the body through answer(), which rejects any status other than 1. The methods then either save
 * through a DAO or a DbSession, or fill model objects, and post an event carrying a success flag.
 * The micro-library methods open a session from DbSessionManager only around their writes and
 * close it in a finally block. Item lists, single items and intros are read by shared helpers
 * (parseItems, parseItem, readIntro), which parseCateRequest reuses for the blocks of a page. Some
 * methods post a failure event, while the ones that declare JSONException pass it to their caller
 * and post nothing.
 */
package com.bravano.vvportal.network;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.event.PromoCheckoutEvent;
import com.bravano.vvportal.event.PromoDataEvent;
import com.bravano.vvportal.promo.dao.PromoSummaryDao;
import com.bravano.vvportal.promo.event.CanvasserEvent;
import com.bravano.vvportal.promo.model.PromoSummary;
import com.bravano.vvportal.recharge.RechargeCoin;
import com.bravano.vvportal.recharge.RechargeCoinsEvent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the portal's answers of the newer screens, stores what is kept, and tells the screens by
 * an EventBus event. Runs on a worker thread.
 */
public class CateCache {

	/**
	 * optInt gives 0 for a missing status, so an answer without one fails too; the exception text
	 * carries the status and message, e.g. "status 0: ...".
	 */
	private static JSONObject answer(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.optInt("status") != 1) throw new JSONException("status " + json.optInt("status") + ": " + json.optString("message"));
		return json;
	}

	/** The recharge amounts; the member's balance comes with them. */
	public static void parseRechargeCoins(String response) {
		try {
			JSONObject json = answer(response);
			List<RechargeCoin> coins = new ArrayList<>();
			// A missing coins array throws here, so the failure event is posted with a null list.
			JSONArray array = json.getJSONArray("coins");
			for (int i = 0; i < array.length(); i++) {
				RechargeCoin coin = new RechargeCoin();
				coin.id = array.getJSONObject(i).getInt("id");
				coin.price = array.getJSONObject(i).getString("price");
				coins.add(coin);
			}
			// When the answer has no balance, the member keeps the current one.
			MyApplication.instance.member.balance = json.optDouble("balance", MyApplication.instance.member.balance);
			EventBus.getDefault().post(new RechargeCoinsEvent(true, coins));
		} catch (JSONException e) {
			EventBus.getDefault().post(new RechargeCoinsEvent(false, null));
		}
	}

	/** Stores the member's promo summary and records (kind 10). */
	public static void parsePromoRecords(DbSession session, String response, Map<String, String> headers) throws JSONException {
		// A rejected answer throws to the caller with no event posted; status is removed so that
		// only the data is saved for the member.
		JSONObject json = answer(response);
		json.remove("status");
		PromoSummaryDao.getInstance().save(session, MyApplication.instance.member.id, json);
		// Marks kind 10 as freshly stored, which restarts the NetworkUtil.needsUpdate interval.
		NetworkUtil.markUpdated(session, 10);
		EventBus.getDefault().post(new PromoDataEvent());
	}

	/** A checkout paid the balance out: the summary takes the new balance. */
	public static void parseCheckoutResult(DbSession session, String response, Map<String, String> headers, PromoSummary summary) throws JSONException {
		// Unlike the other methods, this one skips answer(), so a rejected checkout posts a
		// failure event instead of throwing. A successful answer with no balance, though, throws
		// from getDouble before any event is posted.
		boolean success = new JSONObject(response).optInt("status") == 1;
		if (success) {
			summary.balance = new JSONObject(response).getDouble("balance");
			PromoSummaryDao.getInstance().saveSummary(session, MyApplication.instance.member.id, summary);
		}
		EventBus.getDefault().post(new PromoCheckoutEvent(success));
	}

	/** The canvasser's QR code, drawn from the text the portal gives. */
	public static void parseCanvasserResponse(DbSession session, String response, Map<String, String> headers) throws JSONException {
		try {
			JSONObject json = answer(response);
			// Requests a 400 by 400 pixel code; the bitmap then takes whatever size the returned
			// matrix has.
			BitMatrix matrix = new QRCodeWriter().encode(json.getString("qrText"), BarcodeFormat.QR_CODE, 400, 400);
			// RGB_565 has no alpha channel, which is enough for a two-colour image.
			Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
			for (int x = 0; x < matrix.getWidth(); x++) {
				for (int y = 0; y < matrix.getHeight(); y++) {
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			EventBus.getDefault().post(new CanvasserEvent(true, bitmap, json.optString("dName")));
		} catch (JSONException | WriterException e) {
			EventBus.getDefault().post(new CanvasserEvent(false, null, null));
		}
	}

	// ---- micro library: the answers are stored in the library's database (ml_cache) by key ----

	private static DbSession open() {
		// Every open() below is paired with close() in a finally block, so a failed put still
		// closes the session.
		return com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().openSession();
	}

	private static void close() {
		com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().closeSession();
	}

	/** The page list of the library; tells PageInfoEvent. */
	public static void savePageList(String response, int bookId, String bookIdf, int code) {
		try {
			// The answer is checked before the session opens, so a rejected answer touches no
			// storage.
			JSONArray pages = answer(response).getJSONArray("pages");
			DbSession session = open();
			try {
				// Stores the raw pages array under one key per book, e.g. bookId 7 gives
				// "ml_pages_7".
				session.put("ml_pages_" + bookId, pages.toString());
			} finally {
				close();
			}
			// If parsePageInfos throws, the pages are already stored, but a failure event is
			// posted with an empty list.
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.PageInfoEvent(true, parsePageInfos(pages)));
		} catch (JSONException e) {
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.PageInfoEvent(false, new ArrayList<>()));
		}
	}

	public static List<com.bravano.vvportal.microlib.bean.PageInfo> parsePageInfos(JSONArray pages) throws JSONException {
		List<com.bravano.vvportal.microlib.bean.PageInfo> list = new ArrayList<>();
		for (int i = 0; i < pages.length(); i++) {
			com.bravano.vvportal.microlib.bean.PageInfo info = new com.bravano.vvportal.microlib.bean.PageInfo();
			info.id = pages.getJSONObject(i).getInt("id");
			// A page with no name gets "" from optString, while a missing id throws.
			info.name = pages.getJSONObject(i).optString("name");
			list.add(info);
		}
		return list;
	}

	/** The blocks of a page and the library's page settings; tells PageDataEvent (also on failure: stored data shows). */
	public static void savePageDetail(String response, int bookId, String bookIdf, int pageIndex, int pageId, int code) {
		try {
			JSONObject json = answer(response);
			DbSession session = open();
			try {
				// Key example: bookId 7 and pageId 3 give "ml_page_7_3". Missing blocks throw
				// before the config is written; a missing config is stored as "{}".
				session.put("ml_page_" + bookId + "_" + pageId, json.getJSONArray("blocks").toString());
				session.put("ml_config_" + bookId, json.optJSONObject("config") == null ? "{}" : json.getJSONObject("config").toString());
			} finally {
				close();
			}
		} catch (JSONException e) {
			// Errors are only logged, so the event below is posted whether or not anything was
			// stored.
			com.bravano.vvportal.logs.ErrorLogger.log(e);
		}
		EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.PageDataEvent());
	}

	/** The library's category tree; tells CateDataEvent. */
	public static void saveCates(int bookId, String bookIdf, String response) throws JSONException {
		// A rejected answer or a missing array throws to the caller, before any session is opened.
		JSONArray cates = answer(response).getJSONArray("cates");
		DbSession session = open();
		try {
			session.put("ml_cates_" + bookId, cates.toString());
		} finally {
			close();
		}
		EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.CateDataEvent());
	}

	/** A page of a category's items. */
	public static CateLoadEvent parseBooks(String response, int bookId, String bookIdf) {
		try {
			// loadMore is left false here.
			return new CateLoadEvent(true, parseItems(answer(response).getJSONArray("items")));
		} catch (JSONException e) {
			return new CateLoadEvent(false, new ArrayList<>());
		}
	}

	/** The item's detail fills the item; tells ItemDetailEvent. */
	public static void parseItemDetail(String response, com.bravano.vvportal.microlib.model.MicroLibItem item, int userId,
			int bookId, String bookIdf) {
		try {
			JSONObject json = answer(response).getJSONObject("item");
			// The title from the list is kept when the detail has none.
			item.title = json.optString("title", item.title);
			readIntro(item, json);
			item.content = new com.bravano.vvportal.microlib.model.MicroLibItemContent();
			item.content.content = json.optString("content");
			// Both favourite fields start at 0 and become 1 only if the stored favourites for this
			// book and user include the item's id.
			item.favorite = item.favStatus = 0;
			for (com.bravano.vvportal.microlib.model.BookItem f : com.bravano.vvportal.microlib.database.dao.FavoriteDao.getInstance()
					.getFavorites(bookId, bookIdf, userId)) {
				if (f.id == item.id) item.favorite = item.favStatus = 1;
			}
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.ItemDetailEvent(true, item));
		} catch (JSONException e) {
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.ItemDetailEvent(false, item));
		}
	}

	/** A page of a group; tells GroupDetailDataEvent. */
	public static void saveGroupDetail(String response, int bookId, String bookIdf) {
		// Declared outside the try so that a failure event carries the page number read before the
		// error, or 0.
		int page = 0;
		try {
			JSONObject json = answer(response);
			page = json.optInt("page");
			JSONObject g = json.getJSONObject("group");
			com.bravano.vvportal.microlib.model.MicroLibGroup group = new com.bravano.vvportal.microlib.model.MicroLibGroup();
			group.id = g.getInt("id");
			group.code = g.optString("code");
			group.title = g.optString("title");
			group.intro = g.optString("intro");
			group.coverPath = g.optString("coverPath");
			group.introJson = g.optJSONObject("introJson") == null ? null : g.getJSONObject("introJson").toString();
			// optJSONArray gives null for a missing array, which parseItems turns into an empty
			// list.
			group.items = parseItems(g.optJSONArray("items"));
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.GroupDetailDataEvent(true, group, page));
		} catch (JSONException e) {
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.GroupDetailDataEvent(false, null, page));
		}
	}

	/** A page of search results of a search (tag) and tab (category); tells ResultReadyEvent (results null on failure). */
	public static void saveSearchResult(String response, int bookId, String bookIdf, String keyword, String tag, String category) {
		try {
			JSONObject json = answer(response);
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.ResultReadyEvent(tag, category,
					parseItems(json.getJSONArray("items")), json.optInt("pageCount")));
		} catch (JSONException e) {
			// Failure is signalled by null results and a page count of 0, not by a flag.
			EventBus.getDefault().post(new com.bravano.vvportal.microlib.event.ResultReadyEvent(tag, category, null, 0));
		}
	}

	public static List<com.bravano.vvportal.microlib.model.BookItem> parseItems(JSONArray array) throws JSONException {
		List<com.bravano.vvportal.microlib.model.BookItem> list = new ArrayList<>();
		// A null array gives an empty list; an element that is not an object throws.
		if (array != null) for (int i = 0; i < array.length(); i++) list.add(parseItem(array.getJSONObject(i)));
		return list;
	}

	private static void readIntro(com.bravano.vvportal.microlib.model.MicroLibItem item, JSONObject json) throws JSONException {
		// Each call replaces the setting and intro with new objects; missing fields become false,
		// an empty list and "".
		item.setting = new com.bravano.vvportal.microlib.model.MicroLibItem.Setting();
		item.setting.introEnabled = json.optBoolean("introEnabled");
		item.intro = new com.bravano.vvportal.microlib.model.MicroLibItem.Intro();
		item.intro.parts = strings(json.optJSONArray("introParts"));
		item.intro.text = json.optString("intro");
	}

	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<>();
		if (array != null) for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
		return list;
	}

	/** A listed item; it carries its intro (with its setting), so its detail shows the intro at once. */
	public static com.bravano.vvportal.microlib.model.BookItem parseItem(JSONObject json) throws JSONException {
		com.bravano.vvportal.microlib.model.MicroLibItem item = new com.bravano.vvportal.microlib.model.MicroLibItem();
		// The intro is read first, so an item from a list already carries its intro before its
		// detail arrives.
		readIntro(item, json);
		item.id = json.getInt("id");
		item.groupId = json.optInt("groupId");
		item.libId = json.optInt("libId");
		item.name = json.optString("name", null);
		// The title falls back to the name, which may itself be null: {"id":5,"name":"A"} gives
		// the title "A".
		item.title = json.optString("title", item.name);
		item.desc = json.optString("desc", null);
		item.description = json.optString("description", null);
		item.favorite = json.optInt("favorite");
		return item;
	}

	public static JSONObject toJson(com.bravano.vvportal.microlib.model.BookItem item) {
		try {
			// Writes the same fields that parseItem reads, except the intro and setting.
			return new JSONObject().put("id", item.id).put("groupId", item.groupId).put("libId", item.libId)
					.put("name", item.name).put("title", item.title).put("desc", item.desc)
					.put("description", item.description).put("favorite", item.favorite);
		} catch (JSONException e) {
			// Only a non-finite number fails; an item has none.
			throw new IllegalStateException(e);
		}
	}

	/** A block of a page, or an origin of a library with its books. */
	public static com.bravano.vvportal.entity.CateRequest parseCateRequest(JSONObject json) throws JSONException {
		com.bravano.vvportal.entity.CateRequest cr = new com.bravano.vvportal.entity.CateRequest();
		// Missing numbers become 0 and missing strings stay null, so every block field except the
		// nested arrays and objects is optional.
		cr.id = json.optInt("id");
		cr.type = json.optInt("type");
		cr.companyId = json.optInt("companyId");
		cr.identifier = json.optString("identifier", null);
		cr.companyIdentifier = json.optString("companyIdentifier", null);
		cr.imageDomain = json.optString("imageDomain", null);
		cr.imageHost = json.optString("imageHost", null);
		JSONObject ext = json.optJSONObject("pageExtend");
		if (ext != null) {
			cr.pageExtend = new com.bravano.vvportal.entity.PageExtend();
			cr.pageExtend.lightTheme = ext.optBoolean("lightTheme");
			cr.pageExtend.backgroundImage = ext.optBoolean("backgroundImage");
			// A missing colour means white; a malformed one makes Color.parseColor throw
			// IllegalArgumentException, which is not a JSONException.
			cr.pageExtend.backgroundColor = Color.parseColor(ext.optString("backgroundColor", "#FFFFFF"));
		}
		JSONArray comps = json.optJSONArray("components");
		if (comps != null) {
			cr.components = new ArrayList<>();
			for (int i = 0; i < comps.length(); i++) {
				JSONObject c = comps.getJSONObject(i);
				com.bravano.vvportal.microlib.model.MicroLibComponent mc = new com.bravano.vvportal.microlib.model.MicroLibComponent();
				mc.id = c.optInt("id");
				mc.imagePath = c.optString("imagePath", null);
				mc.imageName = c.optString("imageName", null);
				mc.hint = c.optString("hint", null);
				mc.logo = c.optString("logo", null);
				mc.searchHint = c.optString("searchHint", null);
				mc.searchKey = c.optString("searchKey", null);
				mc.categoryKeys = strings(c.optJSONArray("categoryKeys"));
				mc.categoryNames = new java.util.LinkedHashMap<>();
				JSONObject names = c.optJSONObject("categoryNames");
				// The LinkedHashMap keeps the order of categoryKeys, and a key with no name shows
				// the key itself; without a names object the map stays empty.
				if (names != null) for (String k : mc.categoryKeys) mc.categoryNames.put(k, names.optString(k, k));
				cr.components.add(mc);
			}
		}
		if (json.has("cateId")) {
			cr.cateInfo = new com.bravano.vvportal.entity.CateRequest.Data();
			cr.cateInfo.id = json.getInt("cateId");
			// data and cateInfo refer to the same object.
			cr.data = cr.cateInfo;
		}
		if (json.has("themeColor")) {
			cr.detail = new com.bravano.vvportal.entity.CateRequest.Detail();
			// Only present when the answer has a themeColor, which must parse as a colour or
			// Color.parseColor throws.
			cr.detail.themeColor = Color.parseColor(json.getString("themeColor"));
		}
		if (json.has("items")) cr.items = parseItems(json.getJSONArray("items"));
		JSONArray sources = json.optJSONArray("sources");
		if (sources != null) {
			cr.sources = new ArrayList<>();
			for (int i = 0; i < sources.length(); i++) {
				com.bravano.vvportal.entity.BookSource source = new com.bravano.vvportal.entity.BookSource();
				// Each source must carry a books array, or getJSONArray throws.
				JSONArray books = sources.getJSONObject(i).getJSONArray("books");
				for (int j = 0; j < books.length(); j++) source.books.add(parseBook(books.getJSONObject(j)));
				cr.sources.add(source);
			}
		}
		return cr;
	}

	public static com.bravano.vvportal.entity.Book parseBook(JSONObject json) throws JSONException {
		com.bravano.vvportal.entity.Book book = new com.bravano.vvportal.entity.Book();
		// id is the only required field; the others fall back to 0 or null.
		book.id = json.getInt("id");
		book.companyId = json.optInt("companyId");
		book.companyIdentifier = json.optString("companyIdentifier", null);
		book.identifier = json.optString("identifier", null);
		book.name = json.optString("name", null);
		book.intro = json.optString("intro", null);
		book.cover = json.optString("cover", null);
		book.type = json.optInt("type");
		book.charge = json.optInt("charge");
		book.payed = json.optInt("payed");
		return book;
	}
}
