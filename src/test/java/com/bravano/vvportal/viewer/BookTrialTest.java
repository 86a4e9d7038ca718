/*
 * Drives the PDF viewer through a guest's trial reading in Robolectric, against a local portal
 * server started before each test. Setup brings up the welcome screen and requests the shelf's
 * book list, so that book records exist in the local store. Each test then opens a book through
 * its loading screen, reads the page counter and the trial notice, and logs in through the
 * viewer's own dialog. Every activity controller built along the way is kept in one list, newest
 * first, so teardown can close them in reverse order of creation before the process state and the
 * server are ended.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.worker.BookSetWorker;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF viewer's trial mode, on the stand-in's two-page books with one free page for a guest:
 * 103 free for members (charge 2), 104 bought before reading (charge 3).
 */
@RunWith(RobolectricTestRunner.class)
public class BookTrialTest {
	/**
	 * Started first in start and stopped last in stop.
	 */
	private PortalServer server;
	/**
	 * The viewer from the most recent call to open; the page, button and dialog helpers all read
	 * from it.
	 */
	private BookActivity book;
	/**
	 * Newest first, because setup inserts at index 0, so teardown destroys the viewer before its
	 * loading screen and its host.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// The connectivity shadow is given a connected Wi-Fi network, so code that checks for a
		// network before calling the server finds one.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The welcome screen runs first, and the test waits until it starts its next activity;
		// that activity is not built here.
		Activity welcome = setup(Robolectric.buildActivity(WelcomeActivity.class));
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf(welcome).getNextStartedActivity() != null));
		MyApplication.instance.clickAbleTime = 0;
		// The shelf's list brings in the books with their charge and the guest's purchase state.
		BookSetWorker.requestBookSetData("test", BookSetWorker.PAGE_TYPE_BOOK_SET);
		// Book 104 appearing in the local store is the sign that the list has arrived and been
		// saved; runUntil returns false if it never does, which fails setup.
		assertTrue(PortalTestSupport.runUntil(() -> stored(104) != null));
	}

	@After
	public void stop() throws Exception {
		// Skips activities that a test has already destroyed.
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		// Process state is ended before the server it talked to goes down.
		PortalTestSupport.endProcess();
		server.stop();
	}

	/**
	 * Records the controller for teardown, then runs it through create, start and resume before
	 * returning the activity.
	 */
	private <T extends Activity> T setup(ActivityController<T> screen) {
		screens.add(0, screen);
		return screen.setup().get();
	}

	/**
	 * Any exception from the store becomes null, so the lookup can be polled inside runUntil
	 * without breaking the loop.
	 */
	private static Book stored(int id) {
		try {
			return BookStoreAndSetDAO.getInstance().findBook(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** A cover tap on the book: its loading screen, then the viewer. */
	private void open(int id, String identifier) throws Exception {
		// A plain activity acts as the caller; the worker's started intent is read from it and
		// replayed into a real loading screen.
		Activity host = setup(Robolectric.buildActivity(Activity.class));
		BookViewerWorker.getInstance().openBookLoadingAct(host, id, false, 1, "bravano", identifier, 0);
		ViewerLoadingActivity loading = setup(Robolectric.buildActivity(ViewerLoadingActivity.class,
				shadowOf(host).getNextStartedActivity()));
		// peek rather than get, so the intent stays queued for the next line to take.
		assertTrue(PortalTestSupport.runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null));
		book = setup(Robolectric.buildActivity(BookActivity.class, shadowOf(loading).getNextStartedActivity()));
	}

	/**
	 * Polls the viewer's page counter until it reads exactly number, for example "1/2" for page
	 * one of two; returns false if it never does.
	 */
	private boolean showsPage(String number) throws InterruptedException {
		return PortalTestSupport.runUntil(() -> number.equals(((TextView) book.findViewById(R.id.pageNumber)).getText().toString()));
	}

	/** A tap at the right edge: the next page, where there is one. */
	private void turnOn() {
		View gesture = book.findViewById(R.id.rl_viewer_gesture_view);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Both events share the down time and land 5 pixels inside the right edge, 200 pixels
			// down.
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, gesture.getWidth() - 5, 200, 0);
			gesture.dispatchTouchEvent(e);
			e.recycle();
		}
		// Runs the main looper half a second forward so the turn and its callbacks finish before
		// the caller reads the counter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The trial notice on the shown page. */
	private Button trialButton() throws InterruptedException {
		ViewerBookState state = ViewerBookState.getInstance();
		// The shown page's fragment is looked up under a tag made of "book:page:", the pager's
		// view id and the pager's current item.
		int position = ((android.support.v4.view.ViewPager) book.findViewById(R.id.vp_viewer_book)).getCurrentItem();
		// A one-element array lets the lambda hand the found fragment back out.
		Fragment[] page = new Fragment[1];
		assertTrue(PortalTestSupport.runUntil(() -> (page[0] = book.getFragmentManager()
				.findFragmentByTag("book:page:" + R.id.vp_viewer_book + ":" + position)) != null
				&& page[0].getView().findViewById(R.id.rl_trial_view_pdf).getVisibility() == View.VISIBLE));
		// Once the notice shows, the viewer's shared state must also have shidu set.
		assertTrue(state.shidu);
		return page[0].getView().findViewById(R.id.btn_trial_view_confirm_pdf);
	}

	/**
	 * Waits for a fragment with this tag on the viewer's fragmentManager field whose view has been
	 * created, and returns that view.
	 */
	private View dialog(String tag) throws InterruptedException {
		Fragment[] f = new Fragment[1];
		assertTrue(PortalTestSupport.runUntil(() -> (f[0] = book.fragmentManager.findFragmentByTag(tag)) != null && f[0].getView() != null));
		return f[0].getView();
	}

	/**
	 * Fills in the login dialog and submits it; success is taken to be the application's member
	 * type becoming 1.
	 */
	private void logIn() throws InterruptedException {
		View v = dialog("frag_tag_login_dialog");
		((EditText) v.findViewById(R.id.et_login_account)).setText("reader");
		((EditText) v.findViewById(R.id.et_login_password)).setText("secret1");
		v.findViewById(R.id.btn_login_vvp).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
	}

	@Test
	public void aGuestReadsTheFreePageThenLogsInAndReadsOnWhereMembersReadFree() throws Exception {
		// Book 103 opens on trial with only its free page offered, so the counter reads 1/1.
		open(103, "pdf-members");
		assertTrue(showsPage("1/1"));
		Button notice = trialButton();
		assertEquals(book.getString(R.string.viewer_trial_login_button_pdf), notice.getText().toString());
		// This book has no buy button; its notice asks the reader to log in instead.
		assertEquals(View.INVISIBLE, book.findViewById(R.id.btn_buy).getVisibility());
		// The trial limit: no page after the free one.
		turnOn();
		// Read once rather than polled, because the counter must stay where it was.
		assertEquals("1/1", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
		notice.performClick();
		logIn();
		// After login the whole book is offered: the counter reads 1/2 and shidu is cleared.
		assertTrue(showsPage("1/2"));
		assertFalse(ViewerBookState.getInstance().shidu);
		// With a member logged in, the login button is hidden as well.
		assertEquals(View.INVISIBLE, book.findViewById(R.id.btn_login).getVisibility());
		turnOn();
		assertTrue(showsPage("2/2"));
	}

	@Test
	public void buyingFromTheToolbarStaysUnpaidAndTheBookOnTrial() throws Exception {
		// Book 104 opens on trial with a buy notice and without a login button.
		open(104, "pdf-priced");
		assertTrue(showsPage("1/1"));
		assertEquals(book.getString(R.string.viewer_trial_buy_button_pdf), trialButton().getText().toString());
		assertEquals(View.INVISIBLE, book.findViewById(R.id.btn_login).getVisibility());
		// performClick returns true only when a click listener is set, so this also checks that
		// the button is wired.
		assertTrue(book.findViewById(R.id.btn_buy).performClick());
		// A guest pays only after logging in; the member is then asked to pay again.
		dialog("frag_tag_pay").findViewById(R.id.btn_pay_alipay).performClick();
		logIn();
		View pay = dialog("frag_tag_pay");
		pay.findViewById(R.id.btn_pay_alipay).performClick();
		// Only the message line's visibility is awaited; its text is not checked.
		View message = pay.findViewById(R.id.tv_pay_message);
		assertTrue(PortalTestSupport.runUntil(() -> message.getVisibility() == View.VISIBLE));
		// State and screen must agree: still on trial, not bought, one page offered, counter at
		// 1/1.
		ViewerBookState state = ViewerBookState.getInstance();
		assertTrue(state.shidu);
		assertFalse(state.isBuy);
		assertEquals(1, state.pageCounts);
		assertEquals("1/1", ((TextView) book.findViewById(R.id.pageNumber)).getText().toString());
	}
}
