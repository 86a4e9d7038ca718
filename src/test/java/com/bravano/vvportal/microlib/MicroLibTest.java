package com.bravano.vvportal.microlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.ReadLimit;
import com.bravano.vvportal.microlib.data.dao.FavoriteManager;
import com.bravano.vvportal.microlib.database.dao.FavoriteDao;
import com.bravano.vvportal.microlib.event.GroupDetailEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.MicroLibGroup;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MicroLibTest {

	private PortalServer server;
	private ActivityController<MicroLibActivity> controller;
	private MicroLibActivity activity;
	/** What the shelf's record of the next library opened says of its purchase (2 bought). */
	private int payed;

	/** The start chain (token, member, app info), then the shelf knows the library book the store opens. */
	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		PortalTestSupport.startApp();
	}

	/** The library closes (it leaves the event bus, frees its search data); its database and event bus go with the process. */
	@After
	public void stop() throws Exception {
		if (controller != null) controller.pause().stop().destroy();
		PortalTestSupport.endProcess();
		server.stop();
		java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}

	private void open(int id, String identifier, int charge, boolean personal) throws Exception {
		Book book = new Book();
		book.id = id;
		book.identifier = identifier;
		book.name = identifier;
		book.type = 11;
		book.charge = charge;
		book.payed = payed;
		book.companyId = 1449227997;
		BookStoreAndSetDAO.getInstance().saveBook(book);
		Intent intent = new Intent().putExtra("KEY_MICRO_LIB_BV", 1L).putExtra(BaseActivity.KEY_PERSONAL_MODE, personal);
		if (!personal) intent.putExtra("KEY_MICRO_LIB_BOOK_ID", id).putExtra("KEY_MICRO_LIB_BOOK_IDF", identifier);
		if (controller != null) controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MicroLibActivity.class, intent).setup();
		activity = controller.get();
	}

	private View root() {
		return activity.getWindow().getDecorView();
	}

	private RecyclerView list(int id) {
		return root().findViewById(id);
	}

	/** The home page with its blocks shown; the first block's view. */
	private View homePage(int blocks) throws Exception {
		assertTrue(PortalTestSupport.runUntil(() -> list(R.id.rv_micro_lib_page) != null && list(R.id.rv_micro_lib_page).getAdapter() != null
				&& list(R.id.rv_micro_lib_page).getAdapter().getItemCount() == blocks
				&& list(R.id.rv_micro_lib_page).findViewHolderForAdapterPosition(0) != null));
		return list(R.id.rv_micro_lib_page).findViewHolderForAdapterPosition(0).itemView;
	}

	private static long lastTap;

	/** A tap once the app takes taps again (it drops a tap that follows the last one too soon), then the main looper runs. */
	private static void tap(View view) throws Exception {
		Thread.sleep(Math.max(0, lastTap + MyApplication.instance.clickAbleTime + 50 - System.currentTimeMillis()));
		lastTap = System.currentTimeMillis();
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The shown row of the list that holds the text, or null. */
	private static View row(RecyclerView list, String text) {
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains("|" + text + "|")) return list.getChildAt(i);
		}
		return null;
	}

	private static String texts(View view) {
		StringBuilder sb = new StringBuilder("|");
		if (view instanceof TextView) sb.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The results of the search over the whole library (the tabs' pages hold lists of their own). */
	private RecyclerView results() {
		View all = root().findViewById(R.id.container_micro_lib_search_raw);
		return all == null ? null : all.findViewById(R.id.rv_micro_lib_search_result);
	}

	private String resultCount() {
		return text(root().findViewById(R.id.container_micro_lib_search_raw), R.id.tv_micro_lib_search_result);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void login() throws Exception {
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
	}

	@Test
	public void loadsTheLibraryAndBrowsesItsCategories() throws Exception {
		open(9001, "trees", 0, false);
		View block = homePage(2);
		assertEquals("Search the trees", text(block, R.id.tv_search_img_hint));
		// A free library has nothing to buy.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_micro_lib_buy).getVisibility());
		tap(block.findViewById(R.id.btn_search_img_cate));
		// Level 2 of the first top category, its first entry's level 3 beside it.
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_level2), "Conifers") != null
				&& row(list(R.id.rv_micro_lib_level3), "Birches") != null));
		// Two top categories: the switch marks the one shown; the other one's levels replace it.
		tap(root().findViewById(R.id.btn_cate_micro_lib_cate));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_cate_top), "Shrubs") != null));
		assertEquals(View.VISIBLE, row(list(R.id.rv_cate_top), "Trees").findViewById(R.id.ic_cate_top).getVisibility());
		assertEquals(View.INVISIBLE, row(list(R.id.rv_cate_top), "Shrubs").findViewById(R.id.ic_cate_top).getVisibility());
		tap(row(list(R.id.rv_cate_top), "Shrubs"));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_level2), "Berry shrubs") != null
				&& row(list(R.id.rv_micro_lib_level3), "Currants") != null));
		// A level-3 entry lists its items.
		tap(row(list(R.id.rv_micro_lib_level3), "Currants"));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_cate_item), "Blackcurrant") != null));

		// Not personal, a library the device doesn't hold stays blank, and the screen closes without a crash.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MicroLibActivity.class, new Intent().putExtra("KEY_MICRO_LIB_BV", 1L)
				.putExtra("KEY_MICRO_LIB_BOOK_ID", 9003).putExtra("KEY_MICRO_LIB_BOOK_IDF", "gone")).setup();
		controller.pause().stop().destroy();
		controller = null;
		MyApplication.instance.executorService.shutdown();
		assertTrue(MyApplication.instance.executorService.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS));
		String[] crashLogs = com.bravano.vvportal.tools.FileTool.getErrorLogDir().list();
		assertTrue(crashLogs == null || crashLogs.length == 0);
	}

	@Test
	public void searchesKeepsTheKeywordsAndSaysWhenNothingMatches() throws Exception {
		open(9001, "trees", 0, false);
		tap(homePage(2).findViewById(R.id.btn_micro_lib_search_img));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.et_micro_lib_search) != null));
		EditText input = root().findViewById(R.id.et_micro_lib_search);
		input.setText("birch");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> row(results(), "Silver birch") != null));
		assertEquals("1 results", resultCount());
		// Cleared, the screen shows the member's searches, the new one first.
		tap(root().findViewById(R.id.btn_micro_lib_search_delete));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_search_item_history), "birch") != null));
		assertEquals("1 searches", text(root(), R.id.tv_micro_lib_search_history_hint));
		input.setText("maple");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> "0 results".equals(resultCount())));
		input.setText("pine");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> row(results(), "Scots pine") != null));
		// Only the results shown can be seen: the tabs' pages are not drawn under them.
		androidx.viewpager.widget.ViewPager tabs = root().findViewById(R.id.vp_micro_lib_search);
		assertFalse(tabs.isShown());
		// By category: the tabs of the search component search their own category only.
		tap(root().findViewById(R.id.btn_micro_lib_search_adv));
		assertEquals(View.GONE, root().findViewById(R.id.container_micro_lib_search_raw).getVisibility());
		assertEquals(View.VISIBLE, root().findViewById(R.id.tab_layout_micro_lib_search).getVisibility());
		tabs.setCurrentItem(1);
		assertTrue(PortalTestSupport.runUntil(() -> texts(tabs).contains("|Scots pine|")));
		assertTrue(texts(tabs).contains("|0 results|"));
	}

	@Test
	public void opensAnItemMakesItAFavouriteAndReportsAFailedLoad() throws Exception {
		open(9001, "trees", 0, false);
		tap(homePage(2).findViewById(R.id.btn_search_img_cate));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_level3), "Oaks") != null));
		tap(row(list(R.id.rv_micro_lib_level3), "Oaks"));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_micro_lib_cate_item), "Oak") != null));
		tap(row(list(R.id.rv_micro_lib_cate_item), "Oak"));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.container_item_detail_webview) != null
				&& root().findViewById(R.id.btn_micro_lib_item_detail_fav).getVisibility() == View.VISIBLE));
		assertEquals("Oak", text(root(), R.id.micro_lib_item_detail_title));
		// The listed item brings its intro (its setting shows it).
		assertEquals("Oaks live long.", text(root(), R.id.micro_lib_item_detail_desc));
		ViewGroup page = root().findViewById(R.id.container_item_detail_webview);
		// The item's page is made off the main thread and comes after the favourite button.
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf((WebView) page.getChildAt(0)).getLastLoadDataWithBaseURL() != null
				&& shadowOf((WebView) page.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("acorns")));
		// The favourite button keeps the item; the favourites list shows it.
		tap(root().findViewById(R.id.btn_micro_lib_item_detail_fav));
		assertTrue(PortalTestSupport.runUntil(() -> FavoriteDao.getInstance().getFavorites(9001, "trees", MyApplication.instance.member.id).size() == 1));
		// The birch of the same group stops being a favourite: the oak stays one.
		BookItem birch = new BookItem();
		birch.id = 2;
		birch.groupId = 10;
		FavoriteManager.getInstance().removeFavorite(birch, 9001, "trees", MyApplication.instance.member.id);
		ImageView fav = root().findViewById(R.id.btn_micro_lib_item_detail_fav);
		assertEquals(R.mipmap.ic_fav_enable, shadowOf(fav.getDrawable()).getCreatedFromResId());
		tap(activity.findViewById(R.id.btn_micro_lib_fav));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_favorite), "Oak") != null));
		// A favourite's row opens the item as the category list does.
		int opened = activity.getSupportFragmentManager().getBackStackEntryCount();
		tap(row(list(R.id.rv_favorite), "Oak"));
		assertTrue(PortalTestSupport.runUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == opened + 1));
		activity.onBackPressed();
		// The portal out of reach: the next item can't load and the member is told.
		PortalTestSupport.pointAppAt("http://127.0.0.1:1");
		activity.onBackPressed();
		tap(row(list(R.id.rv_micro_lib_cate_item), "Oak"));
		assertTrue(PortalTestSupport.runUntil(() -> activity.getString(R.string.error_text_net_error).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void showsAGroupWithItsItemsAndIntroTabs() throws Exception {
		open(9001, "trees", 0, false);
		homePage(2);
		MicroLibGroup group = new MicroLibGroup();
		group.id = 10;
		group.code = "broadleaf";
		// One item a page: the first page offers more, which brings the second.
		activity.pageLimit = 1;
		EventBus.getDefault().post(new GroupDetailEvent(group));
		// The items tab opens first.
		String more = activity.getString(R.string.ml_more);
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_group_detail_menu), "Oak") != null
				&& row(list(R.id.rv_group_detail_menu), more) != null));
		tap(row(list(R.id.rv_group_detail_menu), more));
		assertTrue(PortalTestSupport.runUntil(() -> row(list(R.id.rv_group_detail_menu), "Silver birch") != null));
		assertEquals("Trees with broad leaves", text(root(), R.id.tv_micro_lib_group_detail_intro));
		com.flyco.tablayout.SlidingTabLayout tabs = root().findViewById(R.id.stl_micro_lib_group_detail);
		assertEquals(2, tabs.getTabCount());
		tabs.setCurrentTab(0);
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.container_group_detail_webview) != null));
		// A row of the group's items opens the item.
		tabs.setCurrentTab(1);
		tap(row(list(R.id.rv_group_detail_menu), "Silver birch"));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.micro_lib_item_detail_title) != null
				&& "Silver birch".equals(text(root(), R.id.micro_lib_item_detail_title))));
	}

	@Test
	public void personalModeLoadsTheMembersLibraryFromThePortal() throws Exception {
		login();
		open(9001, "trees", 0, true);
		homePage(2);
		// The library and the member's favourites come from the portal; the personal page sits beside it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_personal_micro_lib).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_micro_lib_fav).getVisibility());
		assertTrue(PortalTestSupport.runUntil(() -> FavoriteDao.getInstance().getFavorites(9001, "trees", 501).size() == 1));
		android.app.Fragment personal = activity.getFragmentManager().findFragmentByTag("TAG_FRAG_PERSONAL_PAGE");
		assertTrue(personal.isHidden());
		tap(activity.findViewById(R.id.btn_personal_micro_lib));
		assertTrue(PortalTestSupport.runUntil(() -> !personal.isHidden()));
	}

	@Test
	public void aChargedLibraryReadsNothingUnbought() throws Exception {
		open(9002, "birds", 1, false);
		tap(homePage(1).findViewById(R.id.btn_micro_lib_search_search));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.et_micro_lib_search) != null));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_micro_lib_buy).getVisibility());
		EditText input = root().findViewById(R.id.et_micro_lib_search);
		input.setText("robin");
		// A guest is asked to log in; nothing is searched.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") != null));
		assertNull(row(results(), "Robin"));
		// A member who has not bought it (the billing stand-in answers unpaid) is offered the purchase.
		login();
		open(9002, "birds", 1, false);
		tap(homePage(1).findViewById(R.id.btn_micro_lib_search_search));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.et_micro_lib_search) != null));
		input = root().findViewById(R.id.et_micro_lib_search);
		input.setText("robin");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertNull(row(results(), "Robin"));
		// Once the member bought it (set by the test at the portal and in the shelf's record), the library is open:
		// no buy button, no pay dialog.
		server.addPurchase(String.valueOf(MyApplication.instance.member.id), 9002, 11, "birds");
		payed = 2;
		open(9002, "birds", 1, false);
		tap(homePage(1).findViewById(R.id.btn_micro_lib_search_search));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.et_micro_lib_search) != null));
		assertTrue(PortalTestSupport.runUntil(() -> activity.findViewById(R.id.btn_micro_lib_buy).getVisibility() == View.GONE));
		input = root().findViewById(R.id.et_micro_lib_search);
		input.setText("robin");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> row(results(), "Robin") != null));
		assertNull(activity.getFragmentManager().findFragmentByTag("frag_tag_pay"));
	}

	@Test
	public void aQuotaKeptInTheSavedStateLetsThatManySearchesThroughThenOffersThePurchase() throws Exception {
		login();
		open(9002, "birds", 1, false);
		homePage(1);
		// The screen keeps a library's quota only in its saved state: one search.
		ReadLimit limit = new ReadLimit();
		limit.countType = 1;
		limit.sectionCount = 1;
		activity.readLimit = limit;
		controller.recreate();
		activity = controller.get();
		tap(homePage(1).findViewById(R.id.btn_micro_lib_search_search));
		assertTrue(PortalTestSupport.runUntil(() -> root().findViewById(R.id.et_micro_lib_search) != null));
		EditText input = root().findViewById(R.id.et_micro_lib_search);
		input.setText("robin");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> row(results(), "Robin") != null));
		assertNull(activity.getFragmentManager().findFragmentByTag("frag_tag_pay"));
		// The next search is over the quota: the purchase is offered.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(PortalTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
	}
}
