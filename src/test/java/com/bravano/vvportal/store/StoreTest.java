/*
 * Runs the app as a book store (app type 3) under Robolectric against a local PortalServer, then
 * walks its tabs, book and series detail pages, bookshelf and personal pages. It checks what each
 * one shows and what it opens. Tests that use the store call startStore first, since that creates
 * the server and the activity the helpers read. The one test that never calls it leaves controller
 * null, which stop() uses to skip the server and process teardown. Views are found by their shown
 * text with a recursive search, and loads are awaited with PortalTestSupport.runUntil. Pages the
 * store starts are built from their intents and kept in pages so stop() can destroy them.
 */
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
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.PurchaseRecordFragment;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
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

	/**
	 * Set only by startStore, so it is null in the test that builds its page without a store.
	 */
	private PortalServer server;
	private ActivityController<BookStoreActivity> controller;
	private BookStoreActivity store;

	/** The start chain with a store app, then the screen the welcome screen asked for. */
	private void startStore() throws Exception {
		server = PortalTestSupport.startServer();
		// Every getAppInfo answer is the server's app.json with appType 3 and speedUrl set to this
		// server's base URL.
		server.api("getAppInfo", form -> PortalServer.ok(new JSONObject().put("app",
				server.readJson("app.json").put("appType", 3).put("speedUrl", server.baseUrl()))));
		PortalTestSupport.prepareDevice();
		// startApp gives the intent the welcome screen would send. setup() takes the store through
		// create, start and resume before any test step.
		controller = Robolectric.buildActivity(BookStoreActivity.class, PortalTestSupport.startApp()).setup();
		store = controller.get();
	}

	/** The pages the store started over itself, run from their intents (destroyed after the test). */
	private final ArrayList<ActivityController<PersonalPageActivity>> pages = new ArrayList<>();

	private PersonalPageActivity page(Intent intent) {
		// Each page is recorded here before it is returned, so stop() tears it down even when an
		// assert fails later.
		pages.add(Robolectric.buildActivity(PersonalPageActivity.class, intent).setup());
		return pages.get(pages.size() - 1).get();
	}

	@After
	public void stop() throws Exception {
		// Pages are destroyed first, because a test may build pages without ever starting the
		// store.
		for (ActivityController<PersonalPageActivity> page : pages) page.pause().stop().destroy();
		if (controller == null) return;
		controller.pause().stop().destroy();
		server.stop();
		PortalTestSupport.endProcess();
	}

	/**
	 * True when a visible TextView with exactly this text sits anywhere under the view with the
	 * given id.
	 */
	private boolean shows(int ptrId, String text) {
		return find(store.findViewById(ptrId), text) != null;
	}

	/** The shown TextView under the view with the text. */
	private static View find(View view, String text) {
		// A parent that is not VISIBLE ends the search for its whole subtree, even for children
		// marked VISIBLE. The search is depth-first and returns the first match.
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
		// The list sits inside the pull-refresh wrapper and uses the support RecyclerView. The
		// result is null when that position has not been laid out.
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
		// The holder type shows how each channel is drawn: row 0 is a normal banner carrying
		// "Recommended", and row 1 is a slider.
		assertTrue(row(R.id.ptr_store_recommend, 0) instanceof NormalBannerHolder && shows(R.id.ptr_store_recommend, "Recommended"));
		assertTrue(row(R.id.ptr_store_recommend, 1) instanceof BannerSliderHolder);

		tab(R.id.btn_discover);
		// These asserts map the tabs: discover to 101, bookshelf to 102, personal to 103 and
		// recommend back to 0.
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
		// The toast count is taken before the failing reloads. Each of the two page showings must
		// add one network-error toast.
		int toasts = ShadowToast.shownToastCount();
		tab(R.id.btn_discover);
		tab(R.id.btn_recommend);
		assertTrue(PortalTestSupport.runUntil(() -> ShadowToast.shownToastCount() == toasts + 2));
		assertEquals(store.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
		// After the failures the earlier rows are still drawn.
		assertTrue(shows(R.id.ptr_store_recommend, "Recommended"));

		// An answer with an empty channels array replaces the rows with the no-channel holder and
		// drops the old banner text.
		server.api("getBookStoreData", form -> PortalServer.ok(new JSONObject().put("channels", new org.json.JSONArray())));
		tab(R.id.btn_discover);
		tab(R.id.btn_recommend);
		assertTrue(PortalTestSupport.runUntil(() -> row(R.id.ptr_store_recommend, 0) instanceof ChannelNoneHolder
				&& !shows(R.id.ptr_store_recommend, "Recommended")));

		// Back once warns, a second back within two seconds leaves.
		store.onBackPressed();
		// The first back only shows the warning toast and leaves the activity running.
		assertEquals(store.getString(R.string.primary_back_key), ShadowToast.getTextOfLatestToast());
		assertFalse(store.isFinishing());
		store.onBackPressed();
		assertTrue(store.isFinishing());
	}

	/** Taps the book of that name in the rows under the view. */
	private void tapBook(int ptrId, String name) throws Exception {
		// The click goes to the parent of the matching title view, which is the row's clickable
		// item.
		assertTrue(PortalTestSupport.runUntil(() -> shows(ptrId, name)));
		((View) find(store.findViewById(ptrId), name).getParent()).performClick();
		PortalTestSupport.runUntil(() -> true);
	}

	private String detailText(int id) {
		return ((TextView) store.findViewById(id)).getText().toString();
	}

	/** The scanner's answer to the store. */
	private void scan(String text) throws Exception {
		java.lang.reflect.Method result = VVPBookshelfActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(store, VVPBookshelfActivity.REQ_CODE_QR, VVPBookshelfActivity.RES_CODE_QR_ACTION, new Intent().putExtra("data", text));
	}

	@Test
	public void aBooksPageShowsItAndOpensItFromARowAndFromAScannedCode() throws Exception {
		startStore();
		tapBook(R.id.ptr_store_recommend, "A Sample PDF Book");
		assertEquals("A Sample PDF Book", detailText(R.id.tv_store_item_detail_title));
		assertEquals("Three short pages to read, with a table of contents and a page link.", detailText(R.id.tv_store_item_detail_intro));
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		// openedBook reports the id of the book the store started to open: 101 here, and 0 later
		// when nothing was opened.
		assertEquals(101, PortalTestSupport.openedBook(store));
		// A stacked book page holds the pager; back closes it first.
		PrimaryPager pager = store.findViewById(R.id.pager_primary_fragment);
		// While a detail page is stacked the pager cannot scroll. Back removes the detail, lets
		// the pager scroll again and does not finish the store.
		assertFalse(pager.isCanScroll);
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);
		assertFalse(store.isFinishing());
		assertTrue(pager.isCanScroll && store.findViewById(R.id.tv_store_item_detail_title) == null);

		// A scanned code for the book's page: the portal tells what the book is.
		scan("VVP-DETAIL-101");
		assertTrue(PortalTestSupport.runUntil(() -> store.findViewById(R.id.tv_store_item_detail_title) != null
				&& "A Sample PDF Book".equals(detailText(R.id.tv_store_item_detail_title))));
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		assertEquals(101, PortalTestSupport.openedBook(store));

		// A book's page the guest who bought the book left open: after a sign-in it reads as the
		// portal answers for the member now signed in, who is asked to pay.
		store.onBackPressed();
		// The purchase is registered for the guest who is current at this point, before the
		// sign-in below changes member.id to 501.
		server.addPurchase(String.valueOf(MyApplication.instance.member.id), 102, 1, "A Sample EPUB Book");
		scan("VVP-DETAIL-102");
		assertTrue(PortalTestSupport.runUntil(() -> store.findViewById(R.id.tv_store_item_detail_title) != null
				&& "A Sample EPUB Book".equals(detailText(R.id.tv_store_item_detail_title))));
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.id == 501
				&& store.findViewById(R.id.btn_store_item_detail_open).isShown()));
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		// For member 501 the open button brings up the pay fragment instead of opening the book.
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, PortalTestSupport.openedBook(store));
	}

	@Test
	public void aPricedBookShowsItsPriceAndAsksToPayWithoutOpening() throws Exception {
		startStore();
		tab(R.id.btn_discover);
		// The discover page shows both prices, 4.50 and 7.00.
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_discover, "4.50") && shows(R.id.ptr_store_discover, "7.00")));
		tapBook(R.id.ptr_store_discover, "A Priced PDF Book");
		store.findViewById(R.id.btn_store_item_detail_open).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, PortalTestSupport.openedBook(store));

		// Kept on the bookshelf, it keeps its price, and asks to pay there too.
		store.closePayFragment();
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		tab(R.id.btn_bookshelf);
		// The kept book shows the same price on the shelf and is gated the same way.
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "4.50")));
		tapBook(R.id.ptr_store_bookshelf, "A Priced PDF Book");
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, PortalTestSupport.openedBook(store));

		// A scanned code puts a book no row has shown on the shelf with what the portal told of it.
		store.closePayFragment();
		scan("VVP-SHELF-102");
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "A Sample EPUB Book") && shows(R.id.ptr_store_bookshelf, "6.00")));
		tapBook(R.id.ptr_store_bookshelf, "A Sample EPUB Book");
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, PortalTestSupport.openedBook(store));

		// A member's shelf shows and gates the book as the portal answers for that member, not for
		// another who bought it on this device in between.
		store.closePayFragment();
		LoginWorker.login(null, "reader", "secret1");
		// Right after sign-in the member's shelf no longer shows the 6.00 book the guest scanned.
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.id == 501 && !shows(R.id.ptr_store_bookshelf, "6.00")));
		scan("VVP-SHELF-102");
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "6.00")));
		LoginWorker.logout(null);
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 2));
		// The purchase belongs to the guest signed out just before, so that shelf shows "Bought".
		server.addPurchase(String.valueOf(MyApplication.instance.member.id), 102, 1, "A Sample EPUB Book");
		scan("VVP-SHELF-102");
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "Bought")));
		LoginWorker.login(null, "reader", "secret1");
		// Signing back in as 501 shows the price again, and opening asks for payment.
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.id == 501 && shows(R.id.ptr_store_bookshelf, "6.00")));
		tapBook(R.id.ptr_store_bookshelf, "A Sample EPUB Book");
		assertTrue(PortalTestSupport.runUntil(() -> store.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		assertEquals(0, PortalTestSupport.openedBook(store));
	}

	/** The page the store started over itself. */
	private PersonalPageActivity startedPage() {
		// Drains started activities until the first PersonalPageActivity, which it builds with
		// page(). Starts passed over are thrown away, and it fails if none is found.
		for (Intent i; (i = shadowOf(store).getNextStartedActivity()) != null; ) {
			if (PersonalPageActivity.class.getName().equals(i.getComponent().getClassName())) return page(i);
		}
		throw new AssertionError("no page started");
	}

	/** The detail of the "Readers' picks" row's series, from the row's "more". */
	private PersonalPageActivity seriesFromRow() throws Exception {
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_recommend, "Readers' picks")));
		// Row 1 is the slider of that series, and its "more" button starts the series detail page.
		row(R.id.ptr_store_recommend, 1).itemView.findViewById(R.id.btn_banner_slider_more).performClick();
		return startedPage();
	}

	private static String text(android.app.Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void click(View view) throws Exception {
		// After the click, the sleep spaces out clicks by the app's clickAbleTime, so a following
		// click comes after that interval.
		view.performClick();
		PortalTestSupport.runUntil(() -> true);
		Thread.sleep(MyApplication.instance.clickAbleTime);
	}

	@Test
	public void aSeriesDetailFromAStoreRowListsItsBooksGoesOnTheShelfAndItsBuyStaysUnpaid() throws Exception {
		startStore();
		PersonalPageActivity page = seriesFromRow();
		RecyclerView books = page.findViewById(R.id.rv_series_detail);
		// The series lists its two books once the portal has answered.
		assertTrue(PortalTestSupport.runUntil(() -> books.getAdapter().getItemCount() == 2));
		assertEquals("Readers' picks", text(page, R.id.tv_common_title));
		// Sold whole (one of its books is priced) and not bought: it can be added and bought.
		assertEquals("Buy", text(page, R.id.btn_series_detail_right));
		click(page.findViewById(R.id.btn_series_detail_left));
		// The left button puts the series on the bookcase, and its label becomes "In bookcase".
		assertTrue(PortalTestSupport.runUntil(() -> "In bookcase".equals(text(page, R.id.btn_series_detail_left))));
		tab(R.id.btn_bookshelf);
		assertTrue(PortalTestSupport.runUntil(() -> shows(R.id.ptr_store_bookshelf, "Readers' picks")));

		// A guest logs in first, and the page stays; the pay dialog answers unpaid.
		androidx.fragment.app.Fragment detail = page.fragmentManager().findFragmentById(android.R.id.content);
		click(page.findViewById(R.id.btn_series_detail_right));
		// A guest tapping Buy gets the login dialog instead of the pay fragment.
		assertTrue(page.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") != null);
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1
				&& page.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") == null));
		assertTrue(detail instanceof SeriesDetailFragment && page.fragmentManager().findFragmentById(android.R.id.content) == detail);
		click(page.findViewById(R.id.btn_series_detail_right));
		assertTrue(PortalTestSupport.runUntil(() -> page.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
		android.app.Fragment pay = page.getFragmentManager().findFragmentByTag("frag_tag_pay");
		// After a tap on a pay button the message view shows, and the right button still reads
		// "Buy", so the series remains unpaid.
		pay.getView().findViewById(R.id.btn_pay_alipay).performClick();
		TextView message = pay.getView().findViewById(R.id.tv_pay_message);
		assertTrue(PortalTestSupport.runUntil(() -> message.getVisibility() == View.VISIBLE));
		assertEquals("Buy", text(page, R.id.btn_series_detail_right));

		// A series code scanned from the recommend page's scan button opens its page too.
		tab(R.id.btn_recommend);
		// Camera permission is granted first. With it, the scan button starts QRCodeActivity,
		// which is checked next.
		shadowOf(store.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		store.findViewById(R.id.btn_store_recommend_scan).performClick();
		Intent scanner = shadowOf(store).getNextStartedActivity();
		assertEquals(com.bravano.vvportal.activity.QRCodeActivity.class.getName(), scanner.getComponent().getClassName());
		shadowOf(store).receiveResult(scanner, VVPBookshelfActivity.RES_CODE_QR_ACTION, new Intent().putExtra("data", "VVP-DETAIL-302"));
		// The series page starts only after the scanned code has been looked up, so this waits for
		// the start.
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf(store).peekNextStartedActivity() != null));
		PersonalPageActivity scannedPage = startedPage();
		RecyclerView scanned = scannedPage.findViewById(R.id.rv_series_detail);
		assertTrue(PortalTestSupport.runUntil(() -> scanned.getAdapter().getItemCount() == 2));
		assertEquals("Readers' picks", text(scannedPage, R.id.tv_common_title));

		// A series the portal doesn't know: the page shows its retry view.
		Series unknown = new Series();
		unknown.id = 999;
		// A page can be opened from its extras alone. Id 999 is a series the portal does not
		// return, so the retry view shows.
		PersonalPageActivity none = page(new Intent(store, PersonalPageActivity.class)
				.putExtra(PersonalPageActivity.KEY_PAGE, PersonalPageActivity.PAGE_SERIES_DETAIL).putExtra(PersonalPageActivity.KEY_DATA, unknown));
		assertTrue(PortalTestSupport.runUntil(() -> none.findViewById(R.id.rl_book_detail_cry).getVisibility() == View.VISIBLE));
	}

	@Test
	public void theBookshelfListsTheCollectionNewestFirstWhoseBooksAndSeriesOpen() throws Exception {
		startStore();
		tab(R.id.btn_bookshelf);
		// The empty label shows before anything has been added.
		assertEquals(View.VISIBLE, store.findViewById(R.id.tv_store_bookshelf_empty).getVisibility());
		tab(R.id.btn_recommend);
		tapBook(R.id.ptr_store_recommend, "A Sample PDF Book");
		store.findViewById(R.id.btn_store_item_detail_add).performClick();
		store.onBackPressed();
		PortalTestSupport.runUntil(() -> true);

		// A bought series' detail opens it on the bookshelf page (into the collection), whose dialog shows its books.
		server.addPurchase(String.valueOf(MyApplication.instance.member.id), 302, 2, "Readers' picks");
		PersonalPageActivity page = seriesFromRow();
		assertTrue(PortalTestSupport.runUntil(() -> "Read".equals(text(page, R.id.btn_series_detail_right))));
		click(page.findViewById(R.id.btn_series_detail_right));
		// "Read" finishes the detail page and switches the store to the bookshelf page (102),
		// where series 302 is now collected.
		assertTrue(page.isFinishing());
		assertTrue(PortalTestSupport.runUntil(() -> store.curFakePage == 102 && collected(302)));
		// Waits until the dialog view, its list and the list's adapter all exist before the dialog
		// is read.
		assertTrue(PortalTestSupport.runUntil(() -> seriesDialog() != null && seriesDialog().findViewById(R.id.rv_bookshelf_series) != null
				&& ((android.support.v7.widget.RecyclerView) seriesDialog().findViewById(R.id.rv_bookshelf_series)).getAdapter() != null));
		assertEquals("Readers' picks", ((TextView) seriesDialog().findViewById(R.id.tv_bookshelf_series_title)).getText().toString());
		assertEquals(2, ((android.support.v7.widget.RecyclerView) seriesDialog().findViewById(R.id.rv_bookshelf_series)).getAdapter().getItemCount());
		((android.app.DialogFragment) store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog")).dismiss();

		// The page: the series (newest) over the book; the book opens, the series' "more" opens its dialog again.
		assertTrue(PortalTestSupport.runUntil(() -> row(R.id.ptr_store_bookshelf, 1) != null));
		assertEquals(View.GONE, store.findViewById(R.id.tv_store_bookshelf_empty).getVisibility());
		assertTrue(find(row(R.id.ptr_store_bookshelf, 0).itemView, "Readers' picks") != null);
		tapBook(R.id.ptr_store_bookshelf, "A Sample PDF Book");
		assertEquals(101, PortalTestSupport.openedBook(store));
		row(R.id.ptr_store_bookshelf, 0).itemView.findViewById(R.id.btn_banner_slider_more).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> seriesDialog() != null));
	}

	private View seriesDialog() {
		// Returns null while the dialog fragment is absent, so the waits above can poll on it.
		android.app.Fragment dialog = store.getFragmentManager().findFragmentByTag("frag_tag_series_dialog");
		return dialog == null ? null : dialog.getView();
	}

	private static boolean collected(int seriesId) {
		try {
			// Uses kind 2, the same number addPurchase used for series 302. Checked exceptions are
			// wrapped so this can run inside a runUntil lambda.
			return BookStoreAndSetDAO.getInstance().isColl(MyApplication.instance.member.id, seriesId, 2);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void thePersonalPagesPurchasesAskAGuestToLogInThenListTheRecords() throws Exception {
		startStore();
		tab(R.id.btn_personal);
		store.findViewById(R.id.btn_personal_purchase).performClick();
		PersonalPageActivity page = startedPage();
		// The login gate: the login dialog, and no page asked for.
		assertTrue(page.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") != null);
		// Gives the page three seconds of real time. The next line checks that no content fragment
		// was added in that time while the login dialog was up.
		final long settled = System.currentTimeMillis() + 3000;
		PortalTestSupport.runUntil(() -> System.currentTimeMillis() >= settled);
		assertTrue(page.fragmentManager().findFragmentById(android.R.id.content) == null);

		LoginWorker.login(null, "reader", "secret1");
		// After sign-in the purchase records fragment takes the content slot and the login dialog
		// closes.
		assertTrue(PortalTestSupport.runUntil(() -> page.fragmentManager().findFragmentById(android.R.id.content) instanceof PurchaseRecordFragment));
		assertTrue(page.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") == null);
		RecyclerView rv = page.findViewById(R.id.rv_purchase_record);
		// The portal returns three records, checked in order below.
		assertTrue(PortalTestSupport.runUntil(() -> rv.getChildCount() == 3));
		assertEquals("Reading Club", text(page, R.id.tv_popup_frag_title));
		// The first record is a whole-item purchase: paid 30.00, valid for ever and without the
		// expired label.
		assertEquals("Whole item", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_purchase_record_name)).getText().toString());
		assertEquals("Paid 30.00", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_purchase_record_status)).getText().toString());
		assertEquals("Valid for ever", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_purchase_record_period_time)).getText().toString());
		assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.tv_purchase_record_invalid).getVisibility());
		// Parts bought, invalid and past its period: the expired label.
		assertEquals("2 parts", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_purchase_record_name)).getText().toString());
		assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.tv_purchase_record_invalid).getVisibility());
		// A team buy had by an activation code.
		assertEquals("Team buy done", ((TextView) rv.getChildAt(2).findViewById(R.id.tv_purchase_record_team_buy)).getText().toString());
		assertEquals("Activated by code", ((TextView) rv.getChildAt(2).findViewById(R.id.tv_purchase_record_status)).getText().toString());

		// The return button finishes the page.
		page.findViewById(R.id.btn_popup_frag_return).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aChannelsMorePageOpensItsRowsBookAndItsBackClosesIt() throws Exception {
		// The channel is built by hand, so this test needs neither the store nor the server.
		CateRequest channel = new CateRequest();
		channel.title = "Most read";
		BookSource source = new BookSource();
		Book book = new Book();
		book.id = 101;
		book.name = "A Sample PDF Book";
		book.companyId = 1;
		book.companyIdentifier = "bravano";
		book.identifier = "pdf-sample";
		source.books.add(book);
		channel.sources = new ArrayList<>(Collections.singletonList(source));
		PersonalPageActivity page = page(new Intent(MyApplication.instance, PersonalPageActivity.class)
				.putExtra(PersonalPageActivity.KEY_PAGE, PersonalPageActivity.PAGE_SERIES_MORE).putExtra(PersonalPageActivity.KEY_DATA, channel));
		RecyclerView rows = page.findViewById(R.id.rv_special_more);
		// One book gives one row, titled with the channel's name.
		assertTrue(PortalTestSupport.runUntil(() -> rows.getChildCount() == 1));
		assertEquals("Most read", text(page, R.id.tv_common_title));
		rows.getChildAt(0).performClick();
		// Tapping the row starts ViewerLoadingActivity with the book's id 101 under KEY_BOOK_ID.
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(ViewerLoadingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(101, open.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, 0));
		page.findViewById(R.id.btn_super_title_return).performClick();
		assertTrue(page.isFinishing());
	}
}
