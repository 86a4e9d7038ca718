/*
 * Exercises the EPUB viewer in Robolectric on book 102: opening through the loading screen, tap
 * turns, section buttons, the progress bar, font size, page colour, brightness, contents and
 * bookmarks, sharing, trial limits, saving the reading place, and start-up with no book. Each test
 * starts a local portal server and the app, and open drives the shelf's path to a live
 * EpubActivity, then waits until pagination is done and the current page's fragment has a view.
 * Checks read the singletons ViewerEpubState and EpubParserManager, which the viewer and the tests
 * share, alongside views, the local store and the epubSetting preferences. Teardown closes the
 * viewer, stops every download and waits for the download thread to clear before stopping the
 * server and ending the process.
 */
package com.bravano.vvportal.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.statistic.StatisticIntentService;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.epubviewer.parserepub.EpubParserManager;
import com.bravano.vvportal.viewer.epubviewer.turning.EpubPageFragment;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;


/** The EPUB viewer on the stand-in server's book 102 (three sections, the first one free). */
@RunWith(RobolectricTestRunner.class)
public class EpubActivityTest {
	private PortalServer server;
	/**
	 * Controller from the last call to open; it stays null in a test that never opens the book,
	 * which stop checks.
	 */
	private ActivityController<EpubActivity> epubc;
	private EpubActivity epub;

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PortalTestSupport.startApp();
	}

	@After
	public void stop() throws Exception {
		// Skipped when open never ran or the test has already destroyed the viewer.
		if (epubc != null && !epub.isDestroyed()) epubc.pause().stop().destroy();
		// Downloads are stopped and then waited out, so no download thread still talks to the
		// server as it stops; the wait's result is ignored.
		BookViewerWorker.getInstance().stopDownloadAll();
		PortalTestSupport.runUntil(() -> DownloadManager.getInstance().getThreadDownloadInfo() == null);
		server.stop();
		PortalTestSupport.endProcess();
	}

	/** Opens book 102 as the shelf does: the loading screen downloads it and starts the viewer. */
	private EpubActivity open() throws Exception {
		// A plain activity acts as the caller whose started intent leads to the loading screen.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BookViewerWorker.getInstance().openBookLoadingAct(host, 102, false, 1, "bravano", "epub-sample", 1);
		ActivityController<ViewerLoadingActivity> loading = Robolectric.buildActivity(ViewerLoadingActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		// The result is kept and asserted only after the loading screen is destroyed, so that
		// screen is closed even when no viewer was started.
		boolean started = PortalTestSupport.runUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		loading.pause().stop().destroy();
		assertTrue(started);
		Intent intent = shadowOf(host).getNextStartedActivity();
		// Book 102 must be routed to the EPUB viewer and not to another one.
		assertEquals(EpubActivity.class.getName(), intent.getComponent().getClassName());
		epubc = Robolectric.buildActivity(EpubActivity.class, intent).setup();
		epub = epubc.get();
		// Both conditions are needed by later checks: page counts come from the finished
		// pagination, and pageView must find the current page.
		assertTrue(PortalTestSupport.runUntil(() -> epub.isTotalCalculated() && pageView(epub.getCurrentPosition()) != null));
		return epub;
	}

	/**
	 * Finds the created page fragment by the position argument it was given; returns null when
	 * that page has no fragment or its view is not yet made.
	 */
	private View pageView(int position) {
		for (Fragment f : epub.getFragmentManager().getFragments()) {
			if (f instanceof EpubPageFragment && f.getArguments().getInt("position") == position && f.getView() != null) return f.getView();
		}
		return null;
	}

	private <T extends View> T view(int id) {
		return epub.findViewById(id);
	}

	private String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** A tap at x (fraction of the width) in the middle of the screen, through the window. */
	private void tap(float x) throws Exception {
		// Sent to the decor view, so the whole window's touch handling sees it as it would a real
		// tap.
		View root = epub.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// For example, x = 0.9 on a 1000-pixel-wide window taps at 900, near the right edge, at
		// half the window's height.
		float px = root.getWidth() * x, py = root.getHeight() / 2f;
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		// The up follows the down by 50 ms at the same point, then the looper runs 400 ms so the
		// turn can settle.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0));
		idle(400);
	}

	/** A toolbar click (the toolbar drops clicks that follow one another within 500 ms). */
	private void click(View v) throws Exception {
		// 520 ms clears the toolbar's 500 ms window with 20 ms to spare.
		Thread.sleep(520);
		// performClick returns false when the view has no click listener, so a missing listener
		// fails here.
		assertTrue(v.performClick());
		idle(300);
	}

	/**
	 * Polls through runUntil until the uptime clock has passed now plus ms; the result is ignored.
	 */
	private static void idle(long ms) throws Exception {
		long until = SystemClock.uptimeMillis() + ms;
		PortalTestSupport.runUntil(() -> SystemClock.uptimeMillis() >= until);
	}

	private static ViewerEpubState state() {
		return ViewerEpubState.getInstance();
	}

	/**
	 * Drives the bar the way a drag does, calling start tracking, setting the progress, then stop
	 * tracking, on the listener the bar's shadow holds; code that reacts only on stop still sees
	 * the new value.
	 */
	private static void seek(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		l.onStopTrackingTouch(bar);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensDrawsAndTurnsPages() throws Exception {
		open();
		EpubParserManager parser = EpubParserManager.getInstance();
		int total = parser.getTotalPageInMap();
		// inFirst is the page count of section 1; the later steps mean something only if that
		// section has more than one page and the book goes on past it.
		int inFirst = parser.getEpubDataBySectionNo(1).pageSumInSection;
		assertTrue(inFirst > 1 && total > inFirst);
		View page = pageView(0);
		// The page is drawn as a bitmap, which needs the native graphics mode set on this test.
		assertTrue(((ImageView) page.findViewById(R.id.iv_page_image_left)).getDrawable() instanceof BitmapDrawable);
		assertEquals("Section 1", text(page, R.id.tv_page_header_left));
		// The footer counts from 1 over the whole book, so position 0 reads "1/total".
		assertEquals("1/" + total, text(page, R.id.tv_page_footer_left));

		tap(0.9f);
		assertEquals(1, epub.getCurrentPosition());
		assertEquals("2/" + total, text(pageView(1), R.id.tv_page_footer_left));
		tap(0.1f);
		assertEquals(0, epub.getCurrentPosition());
		// Past the section's last page the next section begins.
		for (int i = 0; i < inFirst; i++) tap(0.9f);
		assertEquals(2, state().readSection);
		assertEquals("Section 2", text(pageView(inFirst), R.id.tv_page_header_left));
		// A tap in the middle shows the toolbar.
		assertFalse(state().toolBarVisible);
		// A tap at half the width is neither a left nor a right turn.
		tap(0.5f);
		assertTrue(state().toolBarVisible);
		assertEquals(View.VISIBLE, view(R.id.rl_footer_bar).getVisibility());
	}

	@Test
	public void previousAndNextChapter() throws Exception {
		open();
		// Each press moves to the start of the next section; from section 1, one press gives
		// section 2.
		click(view(R.id.btn_next_section));
		assertEquals(2, state().readSection);
		click(view(R.id.btn_next_section));
		click(view(R.id.btn_next_section));
		// The last section stays: its last page shows.
		assertEquals(3, state().readSection);
		// Positions count from 0, so the last page sits at the section list's page total less one.
		assertEquals(EpubParserManager.getInstance().getTotalPageInSectionInfoList() - 1, epub.getCurrentPosition());
		click(view(R.id.btn_prev_section));
		assertEquals(2, state().readSection);
		assertEquals("Section 2", text(pageView(epub.getCurrentPosition()), R.id.tv_page_header_left));
	}

	@Test
	public void progressSeekBarTurnsToItsPage() throws Exception {
		open();
		SeekBar bar = view(R.id.progress_seek_bar);
		int total = EpubParserManager.getInstance().getTotalPageInMap();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Progress is the zero-based page, so the bar's maximum is total - 1, and moving it there
		// shows the counter "total/total".
		assertEquals(total - 1, bar.getMax());
		seek(bar, total - 1);
		assertEquals(3, state().readSection);
		assertEquals(total + "/" + total, ((TextView) view(R.id.pageNumber)).getText().toString());
		// The progress caption names the section the chosen page falls in.
		assertEquals("Section 3", ((TextView) view(R.id.progress_text_info)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fontSizeLaysTheBookOutAgain() throws Exception {
		open();
		// The page count before the change; a larger font has to lay the book out over more pages.
		int pages = EpubParserManager.getInstance().getTotalPageInMap();
		// Moving to section 2 first shows that the relayout keeps the reader in the same section.
		click(view(R.id.btn_next_section));
		click(view(R.id.font_zoom_in));
		// Pagination runs again after the change, so its end is awaited before pages are counted.
		assertTrue(PortalTestSupport.runUntil(() -> epub.isTotalCalculated()));
		assertEquals(26, state().fontSize);
		assertTrue(EpubParserManager.getInstance().getTotalPageInMap() > pages);
		assertEquals(2, state().readSection);
		// The size is also saved under kEpubFontSize in the epubSetting preferences, opened with
		// mode 0, which is private mode.
		assertEquals(26, epub.getSharedPreferences("epubSetting", 0).getInt("kEpubFontSize", 0));
		// Up to the largest size, which says so and can't grow further.
		for (int i = 0; i < 3; i++) click(view(R.id.font_zoom_in));
		assertEquals(30, state().fontSize);
		assertEquals(epub.getString(R.string.epub_font_max_limit_info), ShadowToast.getTextOfLatestToast());
		// At 30 the zoom-in button is disabled as well as announced by the toast.
		assertFalse(view(R.id.font_zoom_in).isEnabled());
	}

	@Test
	public void pageColourAndNightMode() throws Exception {
		open();
		click(view(R.id.color_b));
		// The stored colour string and the page image's background agree: #f1ece1 with full alpha
		// is 0xfff1ece1.
		assertEquals("#f1ece1", state().pageColor);
		assertEquals(0xfff1ece1, ((ColorDrawable) pageView(0).findViewById(R.id.iv_page_image_left).getBackground()).getColor());
		assertTrue(view(R.id.color_b).isSelected());
		// Night mode from a tint goes to white, from white to black with grey text.
		click(view(R.id.btn_footer_night_mode));
		// From the tint the first press gives white; the second press below gives black with grey
		// text.
		assertEquals("#ffffff", state().pageColor);
		click(view(R.id.btn_footer_night_mode));
		assertEquals("#000000", state().pageColor);
		assertEquals("#666666", state().fontColor);
		assertTrue(view(R.id.btn_footer_night_mode).isSelected());
		// The page already shown is redrawn with the new background and not only pages made later.
		assertEquals(0xff000000, ((ColorDrawable) pageView(0).findViewById(R.id.iv_page_image_left).getBackground()).getColor());
		// The chosen colour is saved under kEpubPageColor in the same preferences.
		assertEquals("#000000", epub.getSharedPreferences("epubSetting", 0).getString("kEpubPageColor", null));
	}

	@Test
	public void brightness() throws Exception {
		open();
		// Window brightness is 125 of 255, about 0.49, before any setting is changed.
		assertEquals(125 / 255f, epub.getWindow().getAttributes().screenBrightness, 0.001f);
		click(view(R.id.btn_footer_font_setting));
		assertEquals(View.VISIBLE, view(R.id.ll_footer_setting_bar).getVisibility());
		seek(view(R.id.brightness_seek_bar), 200);
		// 200 on the bar gives a window brightness of 200/255, about 0.78, while the raw 200 is
		// saved under kEpubBrightness.
		assertEquals(200 / 255f, epub.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(200, epub.getSharedPreferences("epubSetting", 0).getInt("kEpubBrightness", 0));
	}

	@Test
	public void contentsAndBookmarks() throws Exception {
		open();
		click(view(R.id.btn_footer_menu));
		DialogFragment menu = (DialogFragment) epub.getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
		ListView list = menu.getView().findViewById(R.id.lv_epub_menu);
		// One row for each of the three sections.
		assertEquals(3, list.getCount());
		assertEquals("Section 3", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_epub_menu_item_title)).getText().toString());
		// Position 2 is the third row, Section 3, and choosing it closes the menu.
		list.performItemClick(null, 2, 2);
		idle(300);
		assertEquals(3, state().readSection);
		// The menu passes if it has no dialog or its dialog is hidden.
		assertTrue(menu.getDialog() == null || !menu.getDialog().isShowing());

		// A bookmark on this page, stored for the member; the list leads back to it.
		click(view(R.id.btn_book_mark));
		assertEquals(1, state().epubBookmarks.size());
		assertEquals(3, state().epubBookmarks.get(0).sectionNo);
		// The bookmark's text begins with the page's section title.
		assertTrue(state().epubBookmarks.get(0).text.startsWith("Section 3"));
		// The stored count is polled, since the shared list changes before the store does.
		assertTrue(PortalTestSupport.runUntil(() -> bookmarksStored() == 1));
		click(view(R.id.btn_prev_section));
		assertEquals(2, state().readSection);
		click(view(R.id.btn_footer_menu));
		menu = (DialogFragment) epub.getFragmentManager().findFragmentByTag("tag_frag_epub_menu");
		// Switches the same menu to its bookmark tab, so the list now holds the one bookmark.
		click(menu.getView().findViewById(R.id.tv_epub_menu_tab_bookmark));
		list = menu.getView().findViewById(R.id.lv_epub_menu);
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		idle(300);
		assertEquals(3, state().readSection);
		// Again on the marked page the bookmark goes.
		click(view(R.id.btn_book_mark));
		assertEquals(0, state().epubBookmarks.size());
		assertTrue(PortalTestSupport.runUntil(() -> bookmarksStored() == 0));
	}

	/**
	 * Counts the member's bookmarks for book 102 in the local store; any exception gives -1, which
	 * never matches the counts being awaited.
	 */
	private int bookmarksStored() {
		try {
			return ViewerDAO.getInstance().getMemberEpubBookmarksByBookId(102, state().userId).size();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	public void shareAsksThenOpensTheShareScreenAndIsRecordedWithTheOpeningsSerial() throws Exception {
		// Wall-clock time before opening; a serial taken from the clock during this opening cannot
		// be smaller.
		long before = System.currentTimeMillis();
		open();
		click(view(R.id.btn_share));
		// The share dialog's tag carries the book id, 102.
		DialogFragment share = (DialogFragment) epub.getFragmentManager().findFragmentByTag("frag_tag_share_102");
		assertNotNull(share);
		assertTrue(share.getDialog().isShowing());
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		// The dialog's positive button both opens the share screen and records the share.
		share.getView().findViewById(R.id.btn_vvp_alert_pos).performClick();
		Intent record = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(StatisticIntentService.FLAG_SHARE, record.getIntExtra(StatisticIntentService.KEY_FLAG, -1));
		// The serial the loading screen gave this opening.
		assertTrue(record.getLongExtra(StatisticIntentService.KEY_BOOK_VIEW_SERIAL, 0) >= before);
	}

	/** The shelf stored the book with this charge (2 free to members, 3 bought) and not paid. */
	private static void storeCharge(int charge) throws Exception {
		Book book = new Book();
		book.id = 102;
		book.companyId = 1;
		book.companyIdentifier = "bravano";
		book.identifier = "epub-sample";
		book.name = "A Sample EPUB Book";
		book.type = 1;
		book.charge = charge;
		// Saved before open, so the viewer reads this charge when it loads the book.
		BookStoreAndSetDAO.getInstance().saveBook(book);
	}

	@Test
	public void trialEndsAtTheLastFreeSectionWithBuy() throws Exception {
		storeCharge(3);
		open();
		assertTrue(state().shidu);
		// On trial the parser holds only the free first section, so it counts one section.
		assertEquals(1, EpubParserManager.getInstance().getEpubSectionTotalCount());
		assertEquals(View.VISIBLE, view(R.id.btn_buy).getVisibility());
		// Contents past the free part lead to its last page, where the notice asks to buy.
		click(view(R.id.btn_footer_menu));
		ListView list = epub.getFragmentManager().findFragmentByTag("tag_frag_epub_menu").getView().findViewById(R.id.lv_epub_menu);
		// Row 2 is Section 3, past the free part; the viewer goes to the last free page instead.
		list.performItemClick(null, 2, 2);
		idle(300);
		assertEquals(1, state().readSection);
		View page = pageView(epub.getCurrentPosition());
		// The last page number counts from 1 and positions count from 0, so the last free page
		// sits at getLastPageNo() - 1.
		assertEquals(EpubParserManager.getInstance().getLastPageNo() - 1, epub.getCurrentPosition());
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_trial_view).getVisibility());
		assertEquals(epub.getString(R.string.viewer_trial_view_buy_button), text(page, R.id.btn_trial_view_confirm));
		click(page.findViewById(R.id.btn_trial_view_confirm));
		assertNotNull(epub.getFragmentManager().findFragmentByTag("frag_tag_pay"));
		// Opening the pay dialog does not end the trial.
		assertTrue(state().shidu);
	}

	@Test
	public void trialWithLoginReadsOnAfterLogin() throws Exception {
		storeCharge(2);
		open();
		assertTrue(state().shidu);
		// On trial there is no next section, so this press stops at the last free page, which
		// carries the notice.
		click(view(R.id.btn_next_section));
		View page = pageView(epub.getCurrentPosition());
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_trial_view).getVisibility());
		assertEquals(epub.getString(R.string.viewer_trial_view_login_button), text(page, R.id.btn_trial_view_confirm));
		click(page.findViewById(R.id.btn_trial_view_confirm));
		DialogFragment login = (DialogFragment) epub.getFragmentManager().findFragmentByTag("frag_tag_login_dialog");
		View form = login.getView();
		((TextView) form.findViewById(R.id.et_login_account)).setText("reader");
		((TextView) form.findViewById(R.id.et_login_password)).setText("secret1");
		form.findViewById(R.id.btn_login_vvp).performClick();
		// Both are polled together: the trial flag clears and the parser takes in all three
		// sections.
		assertTrue(PortalTestSupport.runUntil(() -> !state().shidu && EpubParserManager.getInstance().getEpubSectionTotalCount() == 3));
		click(view(R.id.btn_next_section));
		// With the full book loaded, the section button now gets past section 1.
		assertEquals(2, state().readSection);
	}

	@Test
	public void readingPlaceIsSavedAndRestored() throws Exception {
		open();
		click(view(R.id.btn_next_section));
		click(view(R.id.btn_next_section));
		// Paused and stopped first, as when the user leaves the screen.
		epubc.pause().stop();
		// Back (toolbar hidden) leaves the book.
		epub.onBackPressed();
		assertTrue(epub.isFinishing());
		epubc.destroy();
		// Destroying the viewer clears the shared state's book id to -1.
		assertEquals(-1, ViewerEpubState.getInstance().bookId);
		idle(300);
		// The saved record keeps 3 as lastPageNo, matching the section the reader was in.
		assertEquals(3, BookStoreAndSetDAO.getInstance().getMyBookForViewer(102).lastPageNo);
		open();
		// Reopening goes back to section 3 and not to the start.
		assertEquals(3, state().readSection);
		assertEquals("Section 3", text(pageView(epub.getCurrentPosition()), R.id.tv_page_header_left));
	}

	@Test
	public void errorPaths() throws Exception {
		// Started with no book opened (a process restarted in the viewer): the viewer closes.
		ViewerEpubState.getInstance().release();
		// With the shared state released and no intent given, the viewer finishes during setup.
		ActivityController<EpubActivity> lost = Robolectric.buildActivity(EpubActivity.class).setup();
		assertTrue(lost.get().isFinishing());
		lost.pause().stop().destroy();
		// Back first hides a shown toolbar and only then leaves.
		open();
		// Shows the toolbar, so the back press below has something to hide.
		click(view(R.id.btn_switch_tool));
		assertTrue(state().toolBarVisible);
		epub.onBackPressed();
		assertFalse(state().toolBarVisible);
		assertFalse(epub.isFinishing());
	}
}
