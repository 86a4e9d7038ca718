package com.bravano.vvportal.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.PurchaseRecordFragment;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.callback.SeriesCallback;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.PurchaseOrder;
import com.bravano.vvportal.entity.PurchaseRecord;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.fragment.SeriesMoreBtnFragment;
import com.bravano.vvportal.fragment.SpecialDetailFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The host of the personal page's member pages (the newer generation's pages): the member's
 * purchase records (PAGE_PURCHASE) or study report (PAGE_REPORT), fetched from the portal for the
 * member and shown as this screen's page; closing the page closes the screen. A guest logs in
 * first. The newer screens' other pages are shown here too, a guest's as well; a login asked for
 * by a page leaves the open pages as they are.
 */
public class PersonalPageActivity extends BaseActivity2 implements MicroLibActivityCallback, SeriesCallback {

	public static final String KEY_PAGE = "key_personal_page";
	public static final int PAGE_PURCHASE = 1;
	public static final int PAGE_REPORT = 2;
	/** The newer screens' pages shown here: recharge, the pay panel (KEY_DATA: the Book,
	 * KEY_LESSON_LIST, KEY_LESSON), promotion and the canvasser QR (KEY_DATA: its CanvasserInfo). */
	public static final int PAGE_RECHARGE = 3;
	public static final int PAGE_GOODS_PAY = 4;
	public static final int PAGE_PROMO = 5;
	public static final int PAGE_CANVASSER = 6;
	/** A series' detail (KEY_DATA: its Series), a course's detail (KEY_DATA: the course's Book) and
	 * a channel's "more" list (KEY_DATA: its CateRequest; KEY_IS_COURSE: its books are courses). */
	public static final int PAGE_SERIES_DETAIL = 7;
	public static final int PAGE_SPECIAL_DETAIL = 8;
	public static final int PAGE_SERIES_MORE = 9;
	public static final String KEY_IS_COURSE = "KEY_IS_COURSE";
	public static final String KEY_DATA = "KEY_DATA";
	public static final String KEY_LESSON_LIST = "KEY_LESSON_LIST";
	public static final String KEY_LESSON = "KEY_LESSON";

	public static void start(Context context, int page) {
		context.startActivity(new Intent(context, PersonalPageActivity.class).putExtra(KEY_PAGE, page));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page restored with the screen stays; only a new screen asks the portal.
		// Recharge, the pay panel and the detail and "more" pages serve a guest too (they have their
		// own login gates).
		int page = getIntent().getIntExtra(KEY_PAGE, PAGE_PURCHASE);
		if (savedInstanceState == null && (page == PAGE_RECHARGE || page == PAGE_GOODS_PAY || page >= PAGE_SERIES_DETAIL || checkLogin())) loadPage();
	}

	/** A series' detail, from the store. */
	public static void startSeries(Context context, Series series) {
		context.startActivity(new Intent(context, PersonalPageActivity.class).putExtra(KEY_PAGE, PAGE_SERIES_DETAIL).putExtra(KEY_DATA, series));
	}

	/** The screen's first page waits for the login; a page that asked for one carries on. */
	@Override
	protected void onLoginConfirm() {
		if (fragmentManager().findFragmentById(containerId) == null) loadPage();
	}

	/** A series' detail opens the series on the store's bookshelf page (it goes into the collection). */
	public void openSeries(int id, boolean purchased, String identifier, int companyId, String companyIdentifier) {
		BroadcastTool.sendLocalBroadcast(new Intent("action_open_series").putExtra("KEY_DETAIL_ITEM_ID", id)
				.putExtra("key_series_payed", purchased ? 2 : 1).putExtra("key_identifier", identifier)
				.putExtra("key_company_id", companyId).putExtra("key_company_identifier", companyIdentifier));
		finish();
	}

	@Override
	public void onBookClick(Book book) {
		openBook(book);
	}

	@Override
	public void loginDialogDismiss(com.bravano.vvportal.fragment.dialog.login.LoginDialog loginDialog) {
		super.loginDialogDismiss(loginDialog);
		// Without a member there is nothing to show.
		if (fragmentManager().findFragmentById(containerId) == null) finish();
	}

	private void loadPage() {
		final int page = getIntent().getIntExtra(KEY_PAGE, PAGE_PURCHASE);
		if (page >= PAGE_RECHARGE) {
			showPage(newerPage(page));
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("userId", String.valueOf(MyApplication.instance.member.id));
		RequestWorker.post(VOLLEY_TAG, page == PAGE_REPORT ? "getStudyReport" : "getPurchaseRecords", params,
				new VVPRequestCallback() {
					@Override
					public void onResponse(String s) {
						try {
							JSONObject json = new JSONObject(s);
							if (json.optInt("status") != 1) throw new JSONException(json.optString("message"));
							showPage(page == PAGE_REPORT ? reportPage(json.getString("url")) : PurchaseRecordFragment.newInstance(parseOrder(json.getJSONObject("order"))));
						} catch (JSONException e) {
							onError();
						}
					}

					@Override
					public void onError() {
						showNetworkError();
						finish();
					}
				});
	}

	@SuppressWarnings("unchecked")
	private Fragment newerPage(int page) {
		Intent intent = getIntent();
		switch (page) {
			case PAGE_RECHARGE:
				return com.bravano.vvportal.recharge.RechargeFragment.newInstance();
			case PAGE_PROMO:
				com.bravano.vvportal.promo.PromoFragment promo = com.bravano.vvportal.promo.PromoFragment.newInstance();
				promo.setPageListener(this);
				return promo;
			case PAGE_CANVASSER:
				return com.bravano.vvportal.promo.CanvasserFragment.newInstance(
						(com.bravano.vvportal.entity.CanvasserInfo) intent.getSerializableExtra(KEY_DATA));
			case PAGE_SERIES_DETAIL:
				Series series = (Series) intent.getSerializableExtra(KEY_DATA);
				SeriesDetailFragment detail = SeriesDetailFragment.newInstance(series.id, series.identifier, series.companyId,
						series.companyIdentifier, series.name, System.currentTimeMillis());
				detail.setCallbacks(this, this, this);
				return detail;
			case PAGE_SPECIAL_DETAIL:
				Book course = (Book) intent.getSerializableExtra(KEY_DATA);
				return SpecialDetailFragment.newInstance(0, course.id, "course", course.name, 0, false, false);
			case PAGE_SERIES_MORE:
				return SeriesMoreBtnFragment.newInstance(System.currentTimeMillis(), (CateRequest) intent.getSerializableExtra(KEY_DATA),
						intent.getBooleanExtra(KEY_IS_COURSE, false));
			default:
				return com.bravano.vvportal.goods.GoodsPayFragment.newInstance((com.bravano.vvportal.entity.Book) intent.getSerializableExtra(KEY_DATA),
						(java.util.ArrayList<com.bravano.vvportal.multimedia.model.Lesson>) intent.getSerializableExtra(KEY_LESSON_LIST),
						(com.bravano.vvportal.multimedia.model.Lesson) intent.getSerializableExtra(KEY_LESSON));
		}
	}

	private Fragment reportPage(String url) {
		ReportFragment fragment = ReportFragment.newInstance(url);
		fragment.setListener(this);
		return fragment;
	}

	private void showPage(Fragment page) {
		if (isFinishing() || getSupportFragmentManager().isStateSaved()) return;
		fragmentManager().beginTransaction().replace(containerId, page).commit();
	}

	/** The report page's own close (its JS) closes the screen. */
	@Override
	public void onFragmentClose() {
		popFragment();
	}

	static PurchaseOrder parseOrder(JSONObject json) throws JSONException {
		PurchaseOrder order = new PurchaseOrder();
		JSONArray records = json.getJSONArray("records");
		for (int i = 0; i < records.length(); i++) {
			JSONObject r = records.getJSONObject(i);
			PurchaseRecord record = new PurchaseRecord();
			record.name = r.optString("name");
			record.buyType = r.optInt("buyType");
			JSONArray items = r.optJSONArray("items");
			for (int j = 0; items != null && j < items.length(); j++) record.items.add(items.getString(j));
			record.price = r.optDouble("price", 0);
			record.teamBuy = r.optInt("teamBuy");
			record.teamBuyState = r.optInt("teamBuyState");
			record.teamBuyMemberCount = r.optInt("teamBuyMemberCount");
			record.teamBuyJoinedCount = r.optInt("teamBuyJoinedCount");
			record.teamBuyEndTime = r.optLong("teamBuyEndTime");
			record.teamBuyPrice = r.optDouble("teamBuyPrice", 0);
			JSONObject goods = r.optJSONObject("goods");
			if (goods != null) {
				record.goods.id = goods.optInt("id");
				record.goods.type = goods.optInt("type");
				record.goods.activation = goods.optInt("activation");
			}
			record.buyTime = r.optLong("buyTime");
			record.startTime = r.optLong("startTime");
			record.endTime = r.optLong("endTime");
			record.valid = r.optBoolean("valid");
			order.records.add(record);
		}
		return order;
	}
}
