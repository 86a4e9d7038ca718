package com.bravano.vvportal.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.fragment.SeriesMoreBtnFragment;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.server.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** The book store (app type 3): its pages, channel rows and detail pages, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private PortalServer server;
	private ActivityController<BookStoreActivity> controller;
	private BookStoreActivity store;

	/** The start chain with a store app, then the screen the welcome screen asked for. */
	private void startStore() throws Exception {
		server = PortalTestSupport.startServer();
		server.api("getAppInfo", form -> PortalServer.ok(new JSONObject().put("app",
				server.readJson("app.json").put("appType", 3).put("speedUrl", server.baseUrl()))));
		PortalTestSupport.prepareDevice();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null));
		controller = Robolectric.buildActivity(BookStoreActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
		store = controller.get();
	}

	@After
	public void stop() throws Exception {
		if (controller == null) return;
		controller.pause().stop().destroy();
		server.stop();
		PortalTestSupport.endProcess();
	}

	private boolean shows(int containerId, String text) {
		ViewGroup rows = store.findViewById(containerId);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof TextView && text.equals(((TextView) rows.getChildAt(i)).getText().toString())) return true;
		}
		return false;
	}

	private View row(int containerId, String text) {
		ViewGroup rows = store.findViewById(containerId);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (text.equals(((TextView) rows.getChildAt(i)).getText().toString())) return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	private void tab(int id) throws Exception {
		store.findViewById(id).performClick();
		PortalTestSupport.runUntil(() -> true);
	}

	@Test
	public void pagesShowTheirChannelsFromThePortalAndBackTwiceQuits() throws Exception {
		startStore();
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ll_store_recommend_channels, "Recommended")
				&& shows(R.id.ll_store_recommend_channels, "New this month")));
		assertEquals(View.GONE, store.findViewById(R.id.tv_store_recommend_empty).getVisibility());

		tab(R.id.btn_discover);
		assertEquals(101, store.curFakePage);
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ll_store_discover_channels, "Most read")));
		tab(R.id.btn_bookshelf);
		assertEquals(102, store.curFakePage);
		tab(R.id.btn_personal);
		assertEquals(103, store.curFakePage);
		tab(R.id.btn_recommend);
		assertEquals(0, store.curFakePage);

		// Each showing of a page asks again: a failure keeps the rows, an empty answer clears them.
		server.api("getBookStoreData", form -> PortalServer.fail(500, "down"));
		int toasts = ShadowToast.shownToastCount();
		tab(R.id.btn_discover);
		tab(R.id.btn_recommend);
		assertTrue(PortalTestSupport.runUntil(() -> ShadowToast.shownToastCount() == toasts + 2));
		assertEquals(store.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
		assertTrue(shows(R.id.ll_store_recommend_channels, "Recommended"));

		server.api("getBookStoreData", form -> PortalServer.ok(new JSONObject().put("channels", new org.json.JSONArray())));
		tab(R.id.btn_discover);
		tab(R.id.btn_recommend);
		assertTrue(PortalTestSupport.runUntil(() -> ((ViewGroup) store.findViewById(R.id.ll_store_recommend_channels)).getChildCount() == 0
				&& store.findViewById(R.id.tv_store_recommend_empty).getVisibility() == View.VISIBLE));

		// Back once warns, a second back within two seconds leaves.
		store.onBackPressed();
		assertEquals(store.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		store.onBackPressed();
		assertTrue(store.isFinishing());
	}

	@Test
	public void seriesDetailAddsToTheShelfAndSwitchesToIt() throws Exception {
		startStore();
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ll_store_recommend_channels, "New this month")));
		row(R.id.ll_store_recommend_channels, "New this month").performClick();
		PortalTestSupport.runUntil(() -> true);
		assertEquals("New this month", ((TextView) store.findViewById(R.id.tv_store_item_detail_title)).getText().toString());
		// A stacked detail page holds the pager; back closes it first.
		PrimaryPager pager = store.findViewById(R.id.pager_primary_fragment);
		assertFalse(pager.isCanScroll);
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);
		assertFalse(store.isFinishing());
		assertTrue(pager.isCanScroll && store.findViewById(R.id.tv_store_item_detail_title) == null);

		row(R.id.ll_store_recommend_channels, "New this month").performClick();
		PortalTestSupport.runUntil(() -> true);
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> store.curFakePage == 102 && collected(301)));
	}

	private static boolean collected(int seriesId) {
		try {
			return BookStoreAndSetDAO.getInstance().isColl(MyApplication.instance.member.id, seriesId, 2);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A newer screen with pages over it, as the channel "more" page expects its host. */
	public static class PageHost extends BaseActivity2 implements MicroLibActivityCallback {
		@Override
		public void onFragmentClose() {
			popFragment();
		}
	}

	@Test
	public void aChannelsMorePageListsItsBooksAndItsBackClosesIt() throws Exception {
		CateRequest channel = new CateRequest();
		channel.title = "Most read";
		BookSource source = new BookSource();
		for (String name : new String[]{"First book", "Second book"}) {
			Book book = new Book();
			book.name = name;
			source.books.add(book);
		}
		channel.sources = new ArrayList<>(Collections.singletonList(source));
		ActivityController<PageHost> host = Robolectric.buildActivity(PageHost.class).setup();
		host.get().openPage(SeriesMoreBtnFragment.newInstance(1, channel, false), "more");
		PortalTestSupport.runUntil(() -> true);

		RecyclerView rows = host.get().findViewById(R.id.rv_special_more);
		assertEquals(2, rows.getAdapter().getItemCount());
		assertEquals("Most read", ((TextView) host.get().findViewById(R.id.tv_common_title)).getText().toString());
		host.get().findViewById(R.id.btn_super_title_return).performClick();
		PortalTestSupport.runUntil(() -> true);
		assertTrue(host.get().findViewById(R.id.rv_special_more) == null);
		host.pause().stop().destroy();
	}
}
