package com.bravano.vvportal.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.fragment.SeriesMoreBtnFragment;
import com.bravano.vvportal.customview.PrimaryPager;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.recyclerview.viewholder.ChannelNoneHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.BannerSliderHolder;
import com.bravano.vvportal.recyclerview.viewholder.store.NormalBannerHolder;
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
		controller = Robolectric.buildActivity(BookStoreActivity.class, PortalTestSupport.startApp()).setup();
		store = controller.get();
	}

	@After
	public void stop() throws Exception {
		if (controller == null) return;
		controller.pause().stop().destroy();
		server.stop();
		PortalTestSupport.endProcess();
	}

	private boolean shows(int ptrId, String text) {
		return find(store.findViewById(ptrId), text) != null;
	}

	/** The shown TextView under the view with the text. */
	private static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (!(view instanceof ViewGroup)) return null;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	private android.support.v7.widget.RecyclerView.ViewHolder row(int ptrId, int position) {
		return ((PullRefreshRecyclerView) store.findViewById(ptrId)).getRecyclerView().findViewHolderForAdapterPosition(position);
	}

	private void tab(int id) throws Exception {
		store.findViewById(id).performClick();
		PortalTestSupport.runUntil(() -> true);
	}

	@Test
	public void pagesShowTheirChannelsFromThePortalAndBackTwiceQuits() throws Exception {
		startStore();
		// Each channel is drawn by the holder of its type: a normal banner, a slider.
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_recommend, "Readers' picks")));
		assertTrue(row(R.id.ptr_store_recommend, 0) instanceof NormalBannerHolder && shows(R.id.ptr_store_recommend, "Recommended"));
		assertTrue(row(R.id.ptr_store_recommend, 1) instanceof BannerSliderHolder);

		tab(R.id.btn_discover);
		assertEquals(101, store.curFakePage);
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_discover, "Popular")));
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
		assertTrue(shows(R.id.ptr_store_recommend, "Recommended"));

		server.api("getBookStoreData", form -> PortalServer.ok(new JSONObject().put("channels", new org.json.JSONArray())));
		tab(R.id.btn_discover);
		tab(R.id.btn_recommend);
		assertTrue(PortalTestSupport.runUntil(() -> row(R.id.ptr_store_recommend, 0) instanceof ChannelNoneHolder
				&& !shows(R.id.ptr_store_recommend, "Recommended")));

		// Back once warns, a second back within two seconds leaves.
		store.onBackPressed();
		assertEquals(store.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		store.onBackPressed();
		assertTrue(store.isFinishing());
	}

	/** Taps the book of that name in the rows under the view. */
	private void tapBook(int ptrId, String name) throws Exception {
		assertTrue(PortalTestSupport.runUntil(() -> shows(ptrId, name)));
		((View) find(store.findViewById(ptrId), name).getParent()).performClick();
		PortalTestSupport.runUntil(() -> true);
	}

	/** The id of the book whose loading screen was started last, or 0. */
	private int openedBook() {
		int id = 0;
		for (Intent i; (i = shadowOf(store).getNextStartedActivity()) != null; ) {
			if (ViewerLoadingActivity.class.getName().equals(i.getComponent().getClassName()))
				id = i.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, 0);
		}
		return id;
	}

	private String detailText(int id) {
		return ((TextView) store.findViewById(id)).getText().toString();
	}

	@Test
	public void aBooksPageShowsItAndOpensItFromARowAndFromAScannedCode() throws Exception {
		startStore();
		tapBook(R.id.ptr_store_recommend, "A Sample PDF Book");
		assertEquals("A Sample PDF Book", detailText(R.id.tv_store_item_detail_title));
		assertEquals("Three short pages to read, with a table of contents and a page link.", detailText(R.id.tv_store_item_detail_intro));
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		assertEquals(101, openedBook());
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);

		// A scanned code for the book's page: the portal tells what the book is.
		java.lang.reflect.Method result = VVPBookshelfActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(store, VVPBookshelfActivity.REQ_CODE_QR, VVPBookshelfActivity.RES_CODE_QR_ACTION, new Intent().putExtra("data", "VVP-DETAIL-101"));
		assertTrue(PortalTestSupport.runUntil(() -> store.findViewById(R.id.tv_store_item_detail_title) != null
				&& "A Sample PDF Book".equals(detailText(R.id.tv_store_item_detail_title))));
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		assertEquals(101, openedBook());
	}

	@Test
	public void aPricedBookShowsItsPriceAndAsksToPayWithoutOpening() throws Exception {
		startStore();
		tab(R.id.btn_discover);
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_discover, "4.50") && shows(R.id.ptr_store_discover, "7.00")));
		tapBook(R.id.ptr_store_discover, "A Priced PDF Book");
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, openedBook());

		// Kept on the bookshelf, it keeps its price, and asks to pay there too.
		store.closePayFragment();
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		tab(R.id.btn_bookshelf);
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "4.50")));
		tapBook(R.id.ptr_store_bookshelf, "A Priced PDF Book");
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, openedBook());
	}

	@Test
	public void theBookshelfListsTheCollectionNewestFirstWhoseBooksAndSeriesOpen() throws Exception {
		startStore();
		tab(R.id.btn_bookshelf);
		assertEquals(View.VISIBLE, store.findViewById(R.id.tv_store_bookshelf_empty).getVisibility());
		tab(R.id.btn_recommend);
		tapBook(R.id.ptr_store_recommend, "A Sample PDF Book");
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);

		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_recommend, "Readers' picks")));
		View more = row(R.id.ptr_store_recommend, 1).itemView.findViewById(R.id.btn_banner_slider_more);
		more.performClick();
		PortalTestSupport.runUntil(() -> true);
		assertEquals("Readers' picks", ((TextView) store.findViewById(R.id.tv_store_item_detail_title)).getText().toString());
		// A stacked detail page holds the pager; back closes it first.
		PrimaryPager pager = store.findViewById(R.id.pager_primary_fragment);
		assertFalse(pager.isCanScroll);
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);
		assertFalse(store.isFinishing());
		assertTrue(pager.isCanScroll && store.findViewById(R.id.tv_store_item_detail_title) == null);

		more.performClick();
		PortalTestSupport.runUntil(() -> true);
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> store.curFakePage == 102 && collected(302)));
		// The shelf opens the added series' dialog with the books the store page stored for it.
		assertTrue(PortalTestSupport.runUntil(() -> seriesDialog() != null && seriesDialog().findViewById(R.id.rv_bookshelf_series) != null
				&& ((android.support.v7.widget.RecyclerView) seriesDialog().findViewById(R.id.rv_bookshelf_series)).getAdapter() != null));
		assertEquals("Readers' picks", ((TextView) seriesDialog().findViewById(R.id.tv_bookshelf_series_title)).getText().toString());
		assertEquals(1, ((android.support.v7.widget.RecyclerView) seriesDialog().findViewById(R.id.rv_bookshelf_series)).getAdapter().getItemCount());
		((android.app.DialogFragment) store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog")).dismiss();

		// The page: the series (newest) over the book; the book opens, the series' "more" opens its dialog again.
		assertTrue(PortalTestSupport.runUntil(() -> row(R.id.ptr_store_bookshelf, 1) != null));
		assertEquals(View.GONE, store.findViewById(R.id.tv_store_bookshelf_empty).getVisibility());
		assertTrue(find(row(R.id.ptr_store_bookshelf, 0).itemView, "Readers' picks") != null);
		tapBook(R.id.ptr_store_bookshelf, "A Sample PDF Book");
		assertEquals(101, openedBook());
		row(R.id.ptr_store_bookshelf, 0).itemView.findViewById(R.id.btn_banner_slider_more).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> seriesDialog() != null));
	}

	private View seriesDialog() {
		android.app.Fragment dialog = store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog");
		return dialog == null ? null : dialog.getView();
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
