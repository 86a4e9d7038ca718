package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.customview.StickyHeaderLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleClickListener;
import com.bravano.vvportal.database.DatabaseWorker;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Course;
import com.bravano.vvportal.entity.PurchaseInfo;
import com.bravano.vvportal.entity.Special;
import com.bravano.vvportal.entity.SpecialFilter;
import com.bravano.vvportal.event.LessonClickEvent;
import com.bravano.vvportal.goods.GoodsPayFragment;
import com.bravano.vvportal.interfaces.VVPRequestCallback;
import com.bravano.vvportal.logic.course.PurchaseChecker;
import com.bravano.vvportal.logic.course.SharedSettings;
import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.multimedia.event.NotifyLoginEvent;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.worker.network.RequestWorker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of a course's detail page, shown over a BaseActivity2 host: it asks the portal for the
 * course's detail (getSpecialDetail), works out what the member may do with it (chargeType 0 open,
 * 1 log in first, 2 buy first; trialState 2 when a trial is open), and offers the page's actions:
 * read (the login gate, then the course player), buy (the goods pay panel), add to the bookcase,
 * and a tapped lesson played or gated. The page registers itself on the event bus; the lesson taps and logins reach it there.
 */
public abstract class BaseMultimediaFragment extends BaseFragment {

	private static final String KEY_BOOKSHELF_ID = "KEY_BOOKSHELF_ID";
	private static final String KEY_BOOK_ID = "KEY_BOOK_ID";
	private static final String KEY_MENU_TYPE = "KEY_MENU_TYPE";
	private static final String KEY_CAT_TITLE = "KEY_CAT_TITLE";
	private static final String KEY_PID = "KEY_PID";
	private static final String KEY_SPECIAL = "KEY_SPECIAL";
	private static final String KEY_MENU_STATE = "KEY_MENU_STATE";
	private static final String KEY_TITLE_BAR_SHOWN = "KEY_TITLE_BAR_SHOWN";
	public static final String TAG_GOODS_PAY = "frag_tag_goods_pay";
	private static final String VOLLEY_TAG = "volley_tag_special_detail";

	protected Special special;
	/** 0 open, 1 log in first, 2 buy first. */
	protected int chargeType;
	/** 2 when the course opens a trial. */
	protected int trialState;
	/** 1 while the lesson list is open. */
	protected int menuState;
	protected int playingLessonId = -1;
	protected int multimediaContainerId;
	protected BaseActivity2 activity;
	protected MicroLibActivityCallback callback;

	private ProxyPresenter presenter;
	private SuperTitleBar titleBar;
	private BroadcastReceiver bookcaseReceiver;

	public static void initArguments(int bookshelfId, int bookId, String menuType, String catTitle, long pid, Fragment fragment) {
		Bundle args = new Bundle();
		args.putInt(KEY_BOOKSHELF_ID, bookshelfId);
		args.putInt(KEY_BOOK_ID, bookId);
		args.putString(KEY_MENU_TYPE, menuType);
		args.putString(KEY_CAT_TITLE, catTitle);
		args.putLong(KEY_PID, pid);
		fragment.setArguments(args);
	}

	/** Names the view the page's media controls go into. */
	protected abstract void initMultimediaContainerId();

	protected abstract ProxyPresenter createPresenter();

	/** The detail is there to show, fresh from the portal or kept. */
	protected abstract void onDataReady(boolean getDataFromServer);

	/** The portal gave no detail. */
	protected abstract void onNoData();

	/** The detail has no lessons. */
	protected abstract void onEmptyLoad();

	/** The lessons' states changed; the list is drawn again. */
	protected abstract void onFilterRefresh();

	/** True when the page used the back press itself. */
	public abstract boolean onBackPressed();

	@Override
	protected void onContextAttached(Context context) {
		activity = (BaseActivity2) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initMultimediaContainerId();
		presenter = createPresenter();
		if (savedInstanceState != null) {
			special = (Special) savedInstanceState.getSerializable(KEY_SPECIAL);
			menuState = savedInstanceState.getInt(KEY_MENU_STATE);
		}
	}

	/** Called by the page once its views are bound. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bookcaseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (special == null || intent.getIntExtra("KEY_DETAIL_ITEM_ID", -1) != special.course.id) return;
				special.inBookcase = true;
				activity.showToast(R.string.special_bookcase_added);
				onDataReady(false);
			}
		};
		BroadcastTool.registerLocalReceiver(bookcaseReceiver, new IntentFilter("series_detail_add_coll_success"));
		return null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (special != null) {
			applyCharge();
			onDataReady(false);
		} else {
			loadData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (presenter != null) presenter.subscribe();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the course player: the lesson studied last is marked.
		Book lastBook = MultimediaService.getLastBook();
		Lesson last = MultimediaService.getLastLesson();
		if (special != null && lastBook != null && last != null && lastBook.id == special.course.id
				&& last.lessonNo != special.course.recordLessonNo) {
			special.course.recordLessonNo = last.lessonNo;
			onFilterRefresh();
		}
	}

	@Override
	public void onStop() {
		if (presenter != null) presenter.unsubscribe();
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_SPECIAL, special);
		outState.putInt(KEY_MENU_STATE, menuState);
		if (titleBar != null) outState.putBoolean(KEY_TITLE_BAR_SHOWN, titleBar.getVisibility() == View.VISIBLE);
	}

	@Override
	public void onDestroyView() {
		BroadcastTool.unregisterLocalReceiver(bookcaseReceiver);
		MyApplication.instance.mRequestQueue.cancelAll(VOLLEY_TAG);
		titleBar = null;
		super.onDestroyView();
	}

	private void loadData() {
		Bundle args = getArguments();
		Map<String, String> params = new HashMap<>();
		params.put("bookId", String.valueOf(args.getInt(KEY_BOOK_ID)));
		params.put("bookshelfId", String.valueOf(args.getInt(KEY_BOOKSHELF_ID)));
		params.put("menuType", String.valueOf(args.getString(KEY_MENU_TYPE)));
		params.put("pid", String.valueOf(args.getLong(KEY_PID)));
		params.put("userId", MyApplication.instance.member != null ? String.valueOf(MyApplication.instance.member.id) : "");
		RequestWorker.post(VOLLEY_TAG, "getSpecialDetail", params, new VVPRequestCallback() {
			@Override
			public void onResponse(String s) {
				if (getView() == null) return;
				try {
					JSONObject json = new JSONObject(s);
					if (json.optInt("status") != 1) {
						onNoData();
						return;
					}
					special = parseSpecial(json.getJSONObject("special"));
				} catch (JSONException e) {
					LogTool.error(e);
					onNoData();
					return;
				}
				special.inBookcase = isInBookcase(special.course);
				applyCharge();
				onDataReady(true);
				if (special.course.lessons.isEmpty()) onEmptyLoad();
			}

			@Override
			public void onError() {
				if (getView() == null) return;
				activity.showNetworkError();
				onNoData();
			}
		});
	}

	private static boolean isInBookcase(Course course) {
		if (MyApplication.instance.member == null) return false;
		try {
			return BookStoreAndSetDAO.getInstance().isColl(MyApplication.instance.member.id, course.id, 1);
		} catch (Exception e) {
			LogTool.error(e);
			return false;
		}
	}

	/**
	 * What the member may do: a free or bought course is open, one of charge 2 too once logged in
	 * (a guest logs in first), one of charge 3 is bought first; beyond those the trial lessons.
	 */
	private void applyCharge() {
		Course course = special.course;
		boolean guest = MyApplication.instance.member == null || MyApplication.instance.member.type == 2;
		if (course.isFree || course.charge == 0 || PurchaseChecker.isPurchased(course)) {
			chargeType = 0;
		} else if (course.charge == 3) {
			chargeType = 2;
		} else {
			chargeType = guest ? 1 : 0;
		}
		course.chargeType = chargeType;
		trialState = chargeType != 0 && course.trialCount > 0 ? 2 : 1;
	}

	static Special parseSpecial(JSONObject json) throws JSONException {
		Special special = new Special();
		special.coverPath = json.optString("coverPath");
		special.introJson = json.optString("introJson");
		special.style = json.optInt("style");
		special.buyCount = json.optInt("buyCount");
		JSONObject c = json.getJSONObject("course");
		Course course = new Course();
		course.id = c.getInt("id");
		course.companyId = c.optInt("companyId");
		course.companyIdentifier = c.optString("companyIdentifier");
		course.identifier = c.optString("identifier");
		course.name = c.optString("name");
		course.subTitle = c.optString("subTitle");
		course.type = c.optInt("type");
		course.cover = special.coverPath;
		course.charge = c.optInt("charge");
		course.payed = c.optInt("payed");
		course.isFree = c.optBoolean("isFree");
		course.price = c.optDouble("price", 0);
		course.trialCount = c.optInt("trialCount");
		course.recordLessonNo = c.optInt("recordLessonNo");
		JSONObject price = c.optJSONObject("priceInfo");
		if (price != null) {
			course.priceInfo = new com.bravano.vvportal.entity.PriceInfo();
			course.priceInfo.price = price.optDouble("price", 0);
			course.priceInfo.wholePrice = price.optDouble("wholePrice", 0);
			course.priceInfo.discount = price.optDouble("discount", 0);
			course.priceInfo.partPayOnly = price.optBoolean("partPayOnly");
		}
		course.purchaseInfo = new PurchaseInfo();
		course.purchaseInfo.available = c.optBoolean("purchasable");
		course.partPurchase = new PurchaseInfo();
		course.partPurchase.available = course.priceInfo != null && course.priceInfo.price > 0;
		JSONArray ids = c.optJSONArray("freeLessonIds");
		for (int i = 0; ids != null && i < ids.length(); i++) course.freeLessonIds.add(ids.getString(i));
		ids = c.optJSONArray("paidLessonIds");
		for (int i = 0; ids != null && i < ids.length(); i++) course.paidLessonIds.add(ids.getString(i));
		JSONArray lessons = c.optJSONArray("lessons");
		for (int i = 0; lessons != null && i < lessons.length(); i++) {
			JSONObject l = lessons.getJSONObject(i);
			Lesson lesson = new Lesson();
			lesson.id = l.getInt("id");
			lesson.lessonNo = l.getInt("lessonNo");
			lesson.courseId = course.id;
			lesson.type = l.optInt("type");
			lesson.name = l.optString("name");
			lesson.fileUrl = l.optString("fileUrl");
			lesson.subtitleKey = l.optString("subtitleKey");
			lesson.purchased = course.paidLessonIds.contains(String.valueOf(lesson.id));
			lesson.duration = l.optInt("duration");
			lesson.publishTime = l.optLong("publishTime");
			lesson.groupNo = l.optInt("groupNo");
			lesson.subGroupNo = l.optInt("subGroupNo");
			lesson.position = i;
			course.lessons.add(lesson);
		}
		JSONArray filters = c.optJSONArray("filters");
		for (int i = 0; filters != null && i < filters.length(); i++) {
			JSONObject f = filters.getJSONObject(i);
			SpecialFilter filter = new SpecialFilter();
			filter.level = f.optInt("level");
			filter.groupNo = f.optInt("groupNo");
			// A chip for the whole group has no subgroup.
			filter.subGroupNo = f.has("subGroupNo") ? f.getInt("subGroupNo") : Integer.MAX_VALUE;
			filter.selected = f.optBoolean("selected");
			course.filters.add(filter);
		}
		special.course = course;
		return special;
	}

	/** The title bar shows once the header is folded away; its back closes the page. */
	protected void initTitleBar(SuperTitleBar stb, StickyHeaderLayout nsll, View titleBg) {
		titleBar = stb;
		Bundle args = getArguments();
		if (args != null && args.getString(KEY_CAT_TITLE) != null) stb.setTitle(args.getString(KEY_CAT_TITLE));
		stb.setShareVisible(false);
		stb.setTitleClickListener(new TitleClickListener() {
			@Override
			public void onBackClick() {
				closePage();
			}
		});
		stb.setVisibility(View.INVISIBLE);
		titleBg.setAlpha(0f);
		nsll.setCallback(new StickyHeaderLayout.Callback() {
			@Override
			public void onHeaderFolded() {
				stb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onHeaderUnfolded() {
				stb.setVisibility(View.INVISIBLE);
			}
		});
	}

	/** The header's own back closes the page; the course has nothing to share. */
	protected void initTitleBgButtons(View btnReturn, View btnShare) {
		btnReturn.setOnClickListener(v -> closePage());
		btnShare.setVisibility(View.GONE);
	}

	protected void restoreTitleBar(SuperTitleBar stb, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_TITLE_BAR_SHOWN)) {
			stb.setVisibility(View.VISIBLE);
		}
	}

	private void closePage() {
		if (callback != null) callback.onFragmentClose();
		else activity.closeCurrentPage();
	}

	/** The course player, for a member (a guest logs in first). */
	protected void readCourse() {
		if (!activity.checkLogin()) return;
		SharedSettings.getInstance().openCourse(activity, special.course);
	}

	/** The goods pay panel for the course: the whole course, its next locked lesson, or lessons picked. */
	protected void buyCourse() {
		Course course = special.course;
		Lesson next = null;
		for (Lesson lesson : course.lessons) {
			if (lesson.lessonNo > course.trialCount && !course.paidLessonIds.contains(String.valueOf(lesson.id))
					&& (next == null || lesson.lessonNo < next.lessonNo)) next = lesson;
		}
		buyCourse(next != null ? next : course.lessons.isEmpty() ? null : course.lessons.get(0));
	}

	private void buyCourse(Lesson lesson) {
		if (lesson == null) return;
		activity.openPage(GoodsPayFragment.newInstance(special.course, new ArrayList<>(special.course.lessons), lesson), TAG_GOODS_PAY);
	}

	protected void onAlreadyInBookcase() {
		activity.showToast(R.string.special_bookcase_already);
	}

	/** Into the member's bookcase (the collection); the page hears when it is done. */
	protected void addToBookcase() {
		if (MyApplication.instance.member == null) {
			activity.checkLogin();
			return;
		}
		Course course = special.course;
		DatabaseWorker.addCollAsync(MyApplication.instance.member.id, course.id, 1, course.companyId,
				course.companyIdentifier, course.identifier, null);
	}

	/** A lesson row tapped: an open lesson plays, a locked one asks for the login or the purchase. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLessonClick(LessonClickEvent event) {
		if (special == null || event.book == null || event.book.id != special.course.id) return;
		if (event.playState == 0) {
			special.course.currentLessonNo = event.lesson.lessonNo;
			SharedSettings.getInstance().openCourse(activity, special.course);
		} else if (event.playState == 1) {
			activity.showLoginPage();
		} else {
			buyCourse(event.lesson);
		}
	}

	/** A member logged in: what the member may do is asked anew. */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLogin(NotifyLoginEvent event) {
		if (getView() != null) loadData();
	}
}
