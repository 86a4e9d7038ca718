/*
 * Robolectric tests of the bookshelf screen, run against a local portal server started for each
 * test. Before each test, the launcher chain runs to obtain the shelf's intent, and
 * BookSetActivity is started with it. Tests then drive covers, dialogs, QR results, the menu and
 * broadcasts, and wait on the main looper through PortalTestSupport.runUntil, because server
 * replies arrive on other threads. Started screens are read from Robolectric's queue, and each
 * read removes an entry. After each test the shelf is destroyed, the app's singletons are dropped
 * and the server stops. Ids such as 101, 102, 103, 203 and 7 come from the served data.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookSetActivityTest {

	private PortalServer server;
	/**
	 * Kept so a test can build a second shelf from the same launch intent.
	 */
	private Intent shelfIntent;
	private ActivityController<BookSetActivity> shelf;
	private BookSetActivity activity;

	/** The start chain up to the bookshelf, which is then started as the welcome screen asked. */
	@Before
	public void startShelf() throws Exception {
		// The server starts first so the app is pointed at its URL before the launcher runs;
		// storage is prepared before the app starts.
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		shelfIntent = PortalTestSupport.startApp();
		shelf = Robolectric.buildActivity(BookSetActivity.class, shelfIntent).setup();
		activity = shelf.get();
	}

	@After
	public void stopServer() throws Exception {
		// Tests that already destroyed the shelf are not taken through the lifecycle again.
		if (!shelf.get().isDestroyed()) shelf.pause().stop().destroy();
		// The app's download and background work end while the server can still answer; only then
		// does the server stop.
		PortalTestSupport.endProcess();
		server.stop();
	}

	private RecyclerView shelfRows() {
		return ((PullRefreshRecyclerView) activity.findViewById(R.id.ptr_book_set)).getRecyclerView();
	}

	/** The cover of the big cover row's page-th book. */
	private View cover(int page) throws Exception {
		final RecyclerView rows = shelfRows();
		// The shelf has two rows once the data is loaded: the big cover pager at position 0 and
		// the book list at position 1. Row 0 must be bound before its pager can be read.
		assertTrue(PortalTestSupport.runUntil(() -> rows.getAdapter().getItemCount() == 2
				&& rows.findViewHolderForAdapterPosition(0) != null));
		ViewPager pager = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.vp_book_set_big_cover);
		// Without smooth scrolling, the page is current at once.
		pager.setCurrentItem(page, false);
		// A tap within the app's clickable time of the last one is dropped.
		Thread.sleep(MyApplication.instance.clickAbleTime + 100);
		// A supplier that is already true runs one 100 ms looper step and returns, letting the
		// pager lay out its pages.
		PortalTestSupport.runUntil(() -> true);
		// Pager children are not in page order, so the cover is found by its book tag: page 0
		// holds book 101 and page 1 holds book 102.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View cover = pager.getChildAt(i).findViewById(R.id.iv_big_cover);
			if (((com.bravano.vvportal.entity.Book) cover.getTag(R.id.book_set_goods_obj)).id == (page == 0 ? 101 : 102)) return cover;
		}
		throw new AssertionError("no cover of page " + page);
	}

	/** Whether the book's loading screen was started (other screens started are passed over). */
	private boolean viewerStarted() {
		Intent started;
		// Each read removes the start it returns, so a later call sees only newer starts; this
		// returns at the first loading screen found.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			if (ViewerLoadingActivity.class.getName().equals(started.getComponent().getClassName())) return true;
		}
		return false;
	}

	private <T extends Fragment> T dialog(String tag) throws Exception {
		// Dialogs arrive through fragment transactions run on the looper, so the tag is polled
		// instead of read at once.
		assertTrue(PortalTestSupport.runUntil(() -> activity.fragmentManager.findFragmentByTag(tag) != null));
		@SuppressWarnings("unchecked") T f = (T) activity.fragmentManager.findFragmentByTag(tag);
		return f;
	}

	@Test
	public void servedBookSetsShowAndAFreeCoverOpensItsBook() throws Exception {
		cover(0).performClick();
		// Other screens started by the tap are skipped until the loading screen's intent is
		// reached.
		Intent open = shadowOf(activity).getNextStartedActivity();
		while (!ViewerLoadingActivity.class.getName().equals(open.getComponent().getClassName()))
			open = shadowOf(activity).getNextStartedActivity();
		assertEquals(101, open.getIntExtra(ViewerLoadingActivity.KEY_BOOK_ID, 0));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void aTabletInLandscapeShowsFourBooksARowInAList() throws Exception {
		final RecyclerView rows = shelfRows();
		assertTrue(PortalTestSupport.runUntil(() -> rows.findViewHolderForAdapterPosition(1) != null));
		// Row 1's inner grid carries the books, and its span count is the number per row.
		RecyclerView books = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.rv_big_img);
		assertEquals(4, ((GridLayoutManager) books.getLayoutManager()).getSpanCount());
	}

	@Test
	public void aPaidBookAsksAGuestToLogInAndPaymentStaysUnpaid() throws Exception {
		// Book 102 is paid, so a guest's tap opens the pay dialog, not the viewer.
		cover(1).performClick();
		Fragment pay = dialog("frag_tag_pay");
		assertTrue(!viewerStarted());
		// A guest pays only after logging in: wrong password first, then the right one.
		pay.getView().findViewById(R.id.btn_pay_alipay).performClick();
		Fragment login = dialog("frag_tag_login_dialog");
		View v = login.getView();
		((EditText) v.findViewById(R.id.et_login_account)).setText("reader");
		((EditText) v.findViewById(R.id.et_login_password)).setText("wrong");
		v.findViewById(R.id.btn_login_vvp).performClick();
		TextView error = v.findViewById(R.id.tv_login_error);
		// The error appears only after the server rejects the password, so the test waits for it.
		assertTrue(PortalTestSupport.runUntil(() -> error.getVisibility() == View.VISIBLE));
		assertEquals("wrong account or password", error.getText().toString());
		((EditText) v.findViewById(R.id.et_login_password)).setText("secret1");
		v.findViewById(R.id.btn_login_vvp).performClick();
		// Member type 1 marks a signed-in account (type 2, at the logout check, is a guest), and
		// the login dialog closes on success.
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1
				&& activity.fragmentManager.findFragmentByTag("frag_tag_login_dialog") == null));
		// The Alipay stand-in answers unpaid: the pay dialog says so and the book stays closed.
		cover(1).performClick();
		pay = dialog("frag_tag_pay");
		pay.getView().findViewById(R.id.btn_pay_alipay).performClick();
		TextView message = pay.getView().findViewById(R.id.tv_pay_message);
		// The message view is shown once the pay attempt comes back unpaid.
		assertTrue(PortalTestSupport.runUntil(() -> message.getVisibility() == View.VISIBLE));
		assertTrue(!viewerStarted());
	}

	@Test
	public void networkDownShowsTheErrorAndOpensNoPayment() throws Exception {
		// The cover is fetched while the server still runs, because cover() waits for the served
		// rows.
		View paid = cover(1);
		server.stop();
		// With the server stopped and no active network, the click meets an offline device.
		shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		paid.performClick();
		// One looper step lets the toast be shown before it is read.
		PortalTestSupport.runUntil(() -> true);
		assertEquals(activity.getString(R.string.error_text_net_error), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.fragmentManager.findFragmentByTag("frag_tag_pay") == null);
	}

	private void scanned(int resultCode, String text) throws Exception {
		// The result method is declared on VVPBookshelfActivity and reached by reflection, then
		// run on the shelf as a scanner's return would be, with the scanned text in the "data"
		// extra.
		java.lang.reflect.Method result = VVPBookshelfActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(activity, VVPBookshelfActivity.REQ_CODE_QR, resultCode, new Intent().putExtra("data", text));
	}

	private boolean toastShown(int resId) throws Exception {
		String text = activity.getString(resId);
		// Only the latest toast is compared, so an earlier toast with the same text would also
		// pass.
		return PortalTestSupport.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scannedCodesOpenPayOrActivateAndUnknownTextIsAnError() throws Exception {
		// Book 101 is free, so its code opens the viewer directly.
		scanned(VVPBookshelfActivity.RES_CODE_QR_ACTION, "VVP-BOOK-101");
		assertTrue(PortalTestSupport.runUntil(this::viewerStarted));
		// A paid book not bought asks for payment; its activation code unlocks it, once.
		scanned(VVPBookshelfActivity.RES_CODE_QR_ACTION, "VVP-BOOK-102");
		dialog("frag_tag_pay");
		// The pay dialog is closed so later scans start with none showing.
		activity.closePayFragment();
		// The activation code unlocks book 102, so the next scan of its book code opens it without
		// payment.
		scanned(VVPBookshelfActivity.RES_CODE_QR_ACTION, "VVP-ACTIVATE-102");
		assertTrue(toastShown(R.string.qr_activate_success));
		scanned(VVPBookshelfActivity.RES_CODE_QR_ACTION, "VVP-BOOK-102");
		assertTrue(PortalTestSupport.runUntil(this::viewerStarted));
		scanned(VVPBookshelfActivity.RES_CODE_QR_ACTION, "not a portal code");
		assertTrue(toastShown(R.string.qr_error));
		// Clearing the toasts makes the next qr_error check see a new toast, not the one from the
		// unknown text.
		ShadowToast.reset();
		// A scanner error carries no text and is reported with the same message.
		scanned(VVPBookshelfActivity.RES_CODE_QR_ERROR, null);
		assertTrue(toastShown(R.string.qr_error));
		// A URL result is handed to a viewer as ACTION_VIEW.
		scanned(VVPBookshelfActivity.RES_CODE_QR_URL, "https://www.bravano.com/");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
	}

	@Test
	public void menuShowsThePersonalPageWhoseButtonsActAndBackTwiceQuits() throws Exception {
		activity.findViewById(R.id.btn_book_set_menu).performClick();
		Fragment menu = dialog("frag_menu");
		menu.getView().findViewById(R.id.btn_book_set_menu_personal).performClick();
		Fragment personal = activity.fragmentManager.findFragmentByTag("frag_personal_page");
		// curFakePage becomes 1 when the personal page is the one showing.
		assertTrue(PortalTestSupport.runUntil(() -> personal.isVisible() && activity.curFakePage == 1));
		TextView account = personal.getView().findViewById(R.id.tv_personal_account);
		// A guest's account line offers login.
		assertEquals(activity.getString(R.string.personal_login), account.getText().toString());
		personal.getView().findViewById(R.id.btn_personal_service).performClick();
		Intent service = shadowOf(activity).getNextStartedActivity();
		// Other started screens are skipped until the service page is reached; it gets service 7.
		while (!ServiceWebActivity.class.getName().equals(service.getComponent().getClassName()))
			service = shadowOf(activity).getNextStartedActivity();
		assertEquals(7, service.getIntExtra("bundle_key_service_id", 0));
		// The first back press only warns with a toast, and the second finishes the shelf.
		activity.onBackPressed();
		assertTrue(toastShown(R.string.primary_back_key));
		assertTrue(!activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anAccountOnAnotherDeviceIsReleasedThenLoggedOutAndKickedShowsItsDialog() throws Exception {
		// The account is signed in on another device first.
		java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/api/login").openConnection();
		other.setDoOutput(true);
		other.getOutputStream().write("account=reader&password=secret1&deviceToken=other".getBytes("UTF-8"));
		assertEquals(200, other.getResponseCode());
		activity.showLoginDialog();
		View v = ((Fragment) dialog("frag_tag_login_dialog")).getView();
		((EditText) v.findViewById(R.id.et_login_account)).setText("reader");
		((EditText) v.findViewById(R.id.et_login_password)).setText("secret1");
		v.findViewById(R.id.btn_login_vvp).performClick();
		Fragment kick = dialog("frag_tag_kick_member");
		// The dialog's positive button releases the other device, and the login then completes as
		// type 1.
		kick.getView().findViewById(R.id.btn_vvp_alert_pos).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
		assertTrue(toastShown(R.string.login_success));
		// Logging out makes the device a guest again.
		Fragment personal = activity.fragmentManager.findFragmentByTag("frag_personal_page");
		// With the personal page shown, a tap on a signed-in account asks to log out.
		activity.onPersonalPageClick();
		personal.getView().findViewById(R.id.tv_personal_account).performClick();
		((Fragment) dialog("frag_tag_personal_logout")).getView().findViewById(R.id.btn_vvp_alert_pos).performClick();
		// After logout the member is a guest (type 2) and the account line offers login again.
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 2));
		TextView account = personal.getView().findViewById(R.id.tv_personal_account);
		assertTrue(PortalTestSupport.runUntil(() -> activity.getString(R.string.personal_login).equals(account.getText().toString())));
		// The kick broadcast alone brings up the been-kicked dialog.
		com.bravano.vvportal.tools.BroadcastTool.sendLocalBroadcast(new Intent("action_been_kick"));
		dialog("frag_tag_been_kick");
	}

	@Test
	public void theSeriesDialogShowsItsBooksWhichOpenAsOnTheShelf() throws Exception {
		// Called only to wait for the loaded shelf and the click guard; clearing clickAbleTime
		// then lets the dialog's taps through at once.
		cover(0);
		MyApplication.instance.clickAbleTime = 0;
		// Series 203 is stored locally with two books under the title "Trial books".
		activity.openSeriesDialog(203, MyApplication.instance.appInfo.appType);
		View v = ((Fragment) dialog("frag_tag_series_dialog")).getView();
		RecyclerView books = v.findViewById(R.id.rv_bookshelf_series);
		assertTrue(PortalTestSupport.runUntil(() -> books.getChildCount() == 2));
		assertEquals("Trial books", ((TextView) v.findViewById(R.id.tv_bookshelf_series_title)).getText().toString());
		// Drains earlier starts so the next call sees only what the tap started.
		PortalTestSupport.openedBook(activity);
		books.getChildAt(0).performClick();
		assertEquals(103, PortalTestSupport.openedBook(activity));
		com.bravano.vvportal.tools.BroadcastTool.sendLocalBroadcast(new Intent("action_close_series_dialog"));
		assertTrue(PortalTestSupport.runUntil(() -> activity.fragmentManager.findFragmentByTag("frag_tag_series_dialog") == null));
		// A series not stored is asked of the portal; one it doesn't have shows as empty.
		activity.openSeriesDialog(999, MyApplication.instance.appInfo.appType);
		View empty = ((Fragment) dialog("frag_tag_series_dialog")).getView().findViewById(R.id.tv_bookshelf_series_empty);
		assertTrue(PortalTestSupport.runUntil(() -> empty.getVisibility() == View.VISIBLE));
	}

	@Test
	public void aLaunchLinkIsHandledOnceAlsoWhenTheScreenIsRecreated() throws Exception {
		shelf.pause().stop().destroy();
		// A new shelf is started with a launch link whose data is a book code.
		shelf = Robolectric.buildActivity(BookSetActivity.class, new Intent(shelfIntent).setData(Uri.parse("VVP-BOOK-101"))).setup();
		activity = shelf.get();
		// The time the first open took sets how long the recreated screen is watched.
		long start = System.currentTimeMillis();
		assertTrue(PortalTestSupport.runUntil(this::viewerStarted));
		long took = System.currentTimeMillis() - start;
		// The data fragment outlives the screen and keeps the link it handled.
		shelf.recreate();
		activity = shelf.get();
		// The watch lasts max(3000 ms, twice the first open); for example, a first open of 1200 ms
		// gives 3000 ms and one of 2000 ms gives 4000 ms. No loading screen may start in any step.
		for (long end = System.currentTimeMillis() + Math.max(3000, 2 * took); System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			assertFalse(viewerStarted());
		}
	}

	@Test
	public void theShelfHearsTheNetworkGoUntilItCloses() throws Exception {
		// With no active network, the connectivity broadcast makes the live shelf show the detail
		// error toast.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ShadowToast.reset();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(toastShown(R.string.error_text_detail_error));
		shelf.pause().stop().destroy();
		ShadowToast.reset();
		// After the shelf is destroyed, the same broadcast on the app context, once the looper is
		// idle, must show no toast, so the receiver is gone.
		activity.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
	}
}
