/*
 * Runs the book viewer end to end under Robolectric with native graphics, so real bitmaps are
 * drawn. Before each test a local portal server is started, a connected Wi-Fi network is reported
 * and the welcome screen runs. Then book 101 is opened through its loading screen, and the viewer
 * is built from the intent that screen starts. Tests act through taps on the gesture view, button
 * clicks, and the menu, share and search views, then check the shared ViewerBookState singleton,
 * DAO records, files on disk and started intents. Each activity controller is recorded so that
 * teardown can destroy every screen before the process state is ended and the server stops.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.ServiceWebActivity;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.download.DownloadConst;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.server.UploadApi;
import com.bravano.vvportal.statistic.StatisticIntentService;
import com.bravano.vvportal.statistic.StatisticTest;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.FileInfo;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.model.MediaPlayerModel;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The PDF viewer on the stand-in's book 101 (3 pages, a cover, a menu, links, page music on page 2),
 * opened from its loading screen. Pages are drawn by the PDF renderer's stand-in (stubs/renderer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookActivityTest {
	/**
	 * Started before each test and stopped in stop; share uploads are read back from it through
	 * UploadApi.received.
	 */
	private PortalServer server;
	private BookActivity book;
	/**
	 * The viewer's singleton state, taken once the viewer is built: tests read the shown page,
	 * zoom, toolbar and bookmark values from it, and the quit test expects getInstance to return a
	 * different object afterwards.
	 */
	private ViewerBookState state;

	@Before
	public void start() throws Exception {
		// Started before any screen is built, because the welcome and loading screens start
		// downloads as soon as they are set up.
		server = PortalTestSupport.startServer();
		// Every data source the ShadowMediaPlayer is given reports a 500 ms duration and no
		// preparation delay, so page music can start without decoding any audio.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
		PortalTestSupport.prepareDevice();
		// A connected Wi-Fi network is reported so that the screens see the device as online when
		// they start downloading.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The welcome screen is only run until it starts its next activity, which marks the end of
		// its startup work; that activity is taken from the queue but never built.
		Activity welcome = setup(Robolectric.buildActivity(WelcomeActivity.class));
		assertTrue(until(() -> shadowOf(welcome).getNextStartedActivity() != null));
		// The test's clicks come faster than a user's; the guard against double clicks is off.
		MyApplication.instance.clickAbleTime = 0;

		// A cover tap: the loading screen downloads the first files, then starts the viewer.
		Activity host = setup(Robolectric.buildActivity(Activity.class));
		// Book 101 is opened from a plain host activity, and the loading-screen intent it starts
		// is built as a real activity on the next line.
		BookViewerWorker.getInstance().openBookLoadingAct(host, 101, false, 1, "bravano", "pdf-sample", 0);
		ViewerLoadingActivity loading = setup(Robolectric.buildActivity(ViewerLoadingActivity.class,
				shadowOf(host).getNextStartedActivity()));
		// peek leaves the intent queued, so getNextStartedActivity on the next line still returns
		// it.
		assertTrue(until(() -> shadowOf(loading).peekNextStartedActivity() != null));
		Intent intent = shadowOf(loading).getNextStartedActivity();
		// Confirms that the loading screen hands off to the book viewer and not to another screen.
		assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
		book = setup(Robolectric.buildActivity(BookActivity.class, intent));
		// Read only after the viewer is set up, so it is the instance the viewer is using.
		state = ViewerBookState.getInstance();
		// Gives the first page time to render before any test looks at it.
		pause();
	}

	/**
	 * Newest first, because setup inserts at index 0; stop therefore destroys the viewer before
	 * the loading screen, the host and the welcome screen.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/**
	 * Records the controller before running create, start, resume and the rest of setup, so stop
	 * can close the screen later.
	 */
	private <T extends Activity> T setup(ActivityController<T> screen) {
		screens.add(0, screen);
		return screen.setup().get();
	}

	/** Screens are closed, so their receivers don't hear the next test's broadcasts. */
	@After
	public void stop() throws Exception {
		// Screens that are already destroyed are skipped.
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
		}
		PortalTestSupport.endProcess();
		server.stop();
	}

	/**
	 * Returns the result rather than failing, so most callers wrap it in assertTrue; menuList and
	 * search ignore it and fail on the next lookup instead if the condition never came true.
	 */
	private static boolean until(BooleanSupplier done) throws InterruptedException {
		return PortalTestSupport.runUntil(done);
	}

	/** Lets the screen and the background work run for a second. */
	private static void pause() throws InterruptedException {
		// Ten rounds of 100 ms of main-looper time add up to one second of scheduled work; each 20
		// ms sleep gives background threads real time, so one call takes about 200 ms of wall
		// time.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/**
	 * Shows for example "2/3" for a single page and "2-3/3" for a landscape spread.
	 */
	private String pageNumber() {
		return ((TextView) book.findViewById(R.id.pageNumber)).getText().toString();
	}

	private boolean showsPage(String number) throws InterruptedException {
		return until(() -> number.equals(pageNumber()));
	}

	private void click(int id) {
		// performClick returns true only when a click listener handled the click, so a view with
		// no listener fails the test.
		assertTrue(book.findViewById(id).performClick());
	}

	/**
	 * All events of one gesture share its down time, while the event time is now; metaState is 0.
	 * Events go to the gesture view that lies over the pager.
	 */
	private void touch(int action, float x, float y, long downTime) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		book.findViewById(R.id.rl_viewer_gesture_view).dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap on the page at (x, y), or a double tap. */
	private void tap(float x, float y, boolean twice) {
		// One iteration for a single tap, two for a double tap.
		for (int i = twice ? 2 : 1; i > 0; i--) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, x, y, down);
			touch(MotionEvent.ACTION_UP, x, y, down);
			// 100 ms between the two taps keeps them well inside the default 300 ms double-tap
			// timeout.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// past the double-tap time: a single tap is confirmed, the next tap is a new one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private void tap(float x, float y) {
		tap(x, y, false);
	}

	/**
	 * Tests tap width() - 5 to hit the right edge, which turns forward, and 5 to hit the left
	 * edge, which turns back.
	 */
	private int width() {
		return book.findViewById(R.id.rl_viewer_gesture_view).getWidth();
	}

	/** The view of the page (or spread) at the pager's current position. */
	private View currentPage() {
		// The pager position picks which page fragment is looked up.
		int position = ((android.support.v4.view.ViewPager) book.findViewById(R.id.vp_viewer_book)).getCurrentItem();
		// Fragments are tagged with the pager id and the position, for example "book:page:<pager
		// id>:1" for position 1.
		Fragment f = book.getFragmentManager().findFragmentByTag("book:page:" + R.id.vp_viewer_book + ":" + position);
		return f.getView();
	}

	/**
	 * Whether the image shows its page's text: grey to black pixels in the band of the text line (100 points
	 * below the top of an 842-point page) and none in the rest of the page, which is blank.
	 */
	private static boolean showsPageText(ImageView view) {
		// Returns false while no bitmap has been set yet, so until keeps polling during rendering.
		if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int h = bitmap.getHeight();
		int textLine = 0, rest = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Pixels with a red channel of 200 or more count as background; anything darker
				// counts as ink.
				if (Color.red(bitmap.getPixel(x, y)) >= 200) continue;
				// The band scales with the bitmap height: at h = 842 rows 71 to 109 count, and at
				// h = 1684 rows 141 to 219 count, because 1684 * 70 / 842 = 140 and 1684 * 110 /
				// 842 = 220.
				if (y > h * 70 / 842 && y < h * 110 / 842) textLine++;
				else rest++;
			}
		}
		// Both conditions are needed: a blank image has no ink in the band, and a wrong page or a
		// misplaced render puts ink outside it.
		return textLine > 0 && rest == 0;
	}

	private boolean pageShowsItsText() throws InterruptedException {
		return until(() -> showsPageText(currentPage().findViewById(R.id.iv_page_image_left_pdf)));
	}

	@Test
	public void turnsPagesInPortrait() throws Exception {
		assertTrue(showsPage("1/3"));
		// The loading screen drew the first page's picture; the page shows the text of the book's page.
		assertTrue(new File(String.format(FileTool.getJpgFilePathFormatSD(101), 1)).isFile());
		assertTrue(pageShowsItsText());
		tap(width() - 5, 200);
		assertTrue(showsPage("2/3"));
		// lastReadPage follows the page that is shown.
		assertEquals(2, state.lastReadPage);
		assertTrue(pageShowsItsText());
		tap(width() - 5, 200);
		assertTrue(showsPage("3/3"));
		tap(width() - 5, 200);
		// A tap on the right edge of the last page must change nothing, so the test waits a fixed
		// time and then checks once.
		pause();
		assertEquals("3/3", pageNumber());
		tap(5, 200);
		assertTrue(showsPage("2/3"));
	}

	/** Page 3 and its picture turned to before the download has them: fetched first, then shown. */
	@Test
	public void missingPageAndMediaAreFetchedAndShownWhenTurnedTo() throws Exception {
		// The page 3 file is named after the big PDF URL plus "_3"; the picture is media 1 of the
		// book.
		File page3 = FileTool.getBookDirFileByFileName(101, FileTool.getDownloadFileName(state.bookBigPdfFileUrl + "_3"));
		File picture = FileTool.getBookDirFileByFileName(101, FileTool.getDownloadFileName(ViewerDAO.getInstance().getBookMediaById(101, 1).mediaUrl));
		// Waits until the DAO reports the book fully downloaded; an exception from the check
		// counts as not yet done.
		assertTrue(until(() -> {
			try {
				return ViewerDAO.getInstance().checkBookDownloadCompleted(101);
			} catch (Exception e) {
				return false;
			}
		}));
		// as if the download had not reached page 3 and its picture yet
		List<FileInfo> files = ViewerDAO.getInstance().getFilesByPage(101, 3);
		files.addAll(ViewerDAO.getInstance().getFilesByMediaId(101, 1));
		for (FileInfo f : files) {
			// Only single-PDF and big-PDF-parse files of page 3, plus the files of media 1, are
			// set back to not downloaded.
			if (f.fileType == DownloadConst.FILE_TYPE_SINGLE_PDF || f.fileType == DownloadConst.FILE_TYPE_BIG_PDF_PARSE
					|| f.fileMediaId == 1) ViewerDAO.getInstance().changeFileDownloadStatus(f, DownloadConst.FILE_DOWNLOAD_NO);
		}
		// With short-circuit evaluation, a failed first delete skips the other deletes and fails
		// the assertion.
		assertTrue(page3.delete() && picture.delete() && new File(String.format(FileTool.getJpgFilePathFormatSD(101), 3)).delete());
		// The page link on page 1 leads to page 3, the page whose files were just removed.
		link(PageLinkBox.EVENT_PAGE).performClick();
		assertTrue(showsPage("3/3"));
		// The page is asked of the download first (a page jump) and drawn from its text when its file is in.
		assertTrue(until(page3::isFile));
		assertTrue(pageShowsItsText());
		// Its picture is asked for with a media jump and shown on the link when it is in.
		PageLinkBox box = link(PageLinkBox.EVENT_IMAGE);
		assertTrue(until(() -> ((ImageView) box.getChildAt(0)).getDrawable() != null));
		assertTrue(picture.isFile());
	}

	@Test
	@Config(qualifiers = "land")
	public void showsTwoPageSpreadsInLandscape() throws Exception {
		// The cover stands alone on the right of the first spread.
		assertTrue(showsPage("1/3"));
		// A left page number of 0 on the first spread means the cover has no left page.
		assertEquals(0, state.leftPageNo);
		tap(width() - 5, 100);
		// Pages 2 and 3 form the second spread, and both image views are shown.
		assertTrue(showsPage("2-3/3"));
		assertEquals(View.VISIBLE, currentPage().findViewById(R.id.iv_page_image_right_pdf).getVisibility());
	}

	@Test
	public void zoomsDragsAndReturns() throws Exception {
		assertTrue(showsPage("1/3"));
		// Taps the centre of the drawn page, found from the state's page top and height.
		float x = width() / 2f, y = state.pageY + state.pageH / 2;
		tap(x, y, true);
		assertTrue(state.isZoomState);
		assertEquals(2f, state.zoomScale, 0.01f);
		// The pager is disabled while zoomed, so a drag pans the page instead of turning it.
		assertFalse(book.findViewById(R.id.vp_viewer_book).isEnabled());
		float before = state.zoomTranslationX;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// Two moves with the same down time, 40 and then 80 pixels to the left, make one drag
		// gesture.
		touch(MotionEvent.ACTION_MOVE, x - 40, y, down);
		touch(MotionEvent.ACTION_MOVE, x - 80, y, down);
		touch(MotionEvent.ACTION_UP, x - 80, y, down);
		assertTrue(state.zoomTranslationX != before);
		// Double taps step the zoom from 1 to 2, then to 3, then back out of zoom.
		tap(x, y, true);
		assertEquals(3f, state.zoomScale, 0.01f);
		tap(x, y, true);
		assertFalse(state.isZoomState);
		assertTrue(book.findViewById(R.id.vp_viewer_book).isEnabled());
	}

	@Test
	public void toolbarShowsAndHides() throws Exception {
		View header = book.findViewById(R.id.rl_header_bar);
		// The toolbar starts hidden after the viewer opens.
		assertFalse(state.toolBarVisible);
		// A tap in the middle of the page toggles the toolbar, while taps near an edge turn pages.
		tap(width() / 2f, 200);
		assertTrue(until(() -> state.toolBarVisible));
		assertEquals(View.VISIBLE, header.getVisibility());
		// The menu key hides the toolbar, and the switch button shows it again.
		book.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(state.toolBarVisible);
		click(R.id.btn_switch_tool);
		assertTrue(state.toolBarVisible);
		// Back first hides the toolbar.
		book.onBackPressed();
		assertFalse(state.toolBarVisible);
		assertFalse(book.isFinishing());
	}

	@Test
	public void quitsWithStatisticsAndBroadcast() throws Exception {
		assertTrue(showsPage("1/3"));
		List<String> heard = new ArrayList<>();
		// Registered before back is pressed, so the local broadcast sent on quit is heard.
		BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, new IntentFilter("quit_viewer"));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		book.onBackPressed();
		assertTrue(book.isFinishing());
		assertTrue(until(() -> heard.contains("quit_viewer")));
		assertFalse(MyApplication.instance.inViewer);
		assertTrue(ViewerBookState.getInstance() != state);
		Intent close = null;
		// Keeps the last open/close statistic intent among all services started since the drain.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getIntExtra(StatisticIntentService.KEY_FLAG, -1) == StatisticIntentService.FLAG_OPEN_CLOSE_BOOK) close = i;
		}
		assertNotNull(close);
		assertFalse(close.getBooleanExtra(StatisticIntentService.KEY_IS_OPEN, true));
		// The close record is sent with is_open false and the page that was shown when the viewer
		// quit.
		assertEquals(1, close.getIntExtra(StatisticIntentService.KEY_PAGE_NO, 0));
	}

	@Test
	public void aConfirmedShareIsUploadedWithTheBookAndPage() throws Exception {
		assertTrue(showsPage("1/3"));
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
		click(R.id.btn_share);
		assertTrue(until(() -> book.getFragmentManager().findFragmentByTag("frag_tag_share_101") != null));
		// The share dialog's tag carries the book id; its positive button confirms the share.
		book.getFragmentManager().findFragmentByTag("frag_tag_share_101").getView().findViewById(R.id.btn_vvp_alert_pos).performClick();
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric only records service starts, so the statistic service is built and run by
		// hand to make it upload to the server.
		Robolectric.buildIntentService(StatisticIntentService.class, share).create().startCommand(0, 1);
		assertTrue(until(() -> UploadApi.received(server).size() == 1));
		UploadApi.Upload upload = UploadApi.received(server).get(0);
		// Reads share.json from the uploaded archive and takes the first record of its dt array.
		JSONObject record = new JSONObject(StatisticTest.unzip(upload.zip, upload.key, "ZIP_PWD_PLACEHOLDER", "share.json"))
				.getJSONArray("dt").getJSONObject(0);
		assertEquals(101, record.getInt("book_id"));
		assertEquals(1, record.getInt("page_no"));
	}

	private ViewGroup menuList(int tab) throws InterruptedException {
		click(R.id.btn_footer_menu);
		until(() -> book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu") != null);
		DialogFragment menu = (DialogFragment) book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu");
		View root = menu.getView();
		root.findViewById(tab).performClick();
		// The thumbnail tab shows a grid, while the contents and bookmark tabs share a list.
		int list = tab == R.id.tv_viewer_menu_tab_thumbnail_pdf ? R.id.gv_viewer_menu_thumbnail_pdf : R.id.lv_viewer_menu_list_pdf;
		// Waits until the list exists and has laid out at least one row.
		until(() -> root.findViewById(list) != null && ((ViewGroup) root.findViewById(list)).getChildCount() > 0);
		return (ViewGroup) root.findViewById(list);
	}

	private void pick(ViewGroup list, int position) {
		AbsListView l = (AbsListView) list;
		// The position is used as a child index, which holds only while every row is laid out, as
		// it is in these short lists.
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
	}

	@Test
	public void bookmarksToggleListAndJump() throws Exception {
		assertTrue(showsPage("1/3"));
		int member = MyApplication.instance.member.id;
		click(R.id.btn_book_mark);
		// The state changes at once, while the DAO record is written later, hence the wait below.
		assertTrue(state.bookmarks.contains(1));
		assertTrue(until(() -> {
			try {
				return ViewerDAO.getInstance().getMemberBookmarksByBookId(101, member).contains(1);
			} catch (Exception e) {
				return false;
			}
		}));
		// The bookmarked page shows its bookmark icon.
		assertEquals(View.VISIBLE, currentPage().findViewById(R.id.ic_page_bookmark_left_pdf).getVisibility());
		tap(width() - 5, 200);
		assertTrue(showsPage("2/3"));
		ViewGroup list = menuList(R.id.tv_viewer_menu_tab_bookmark_pdf);
		assertEquals(1, list.getChildCount());
		pick(list, 0);
		assertTrue(showsPage("1/3"));
		click(R.id.btn_book_mark);
		assertFalse(state.bookmarks.contains(1));
		assertTrue(until(() -> {
			try {
				return ViewerDAO.getInstance().getMemberBookmarksByBookId(101, member).isEmpty();
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void contentsAndThumbnailsTurnToTheirPage() throws Exception {
		assertTrue(showsPage("1/3"));
		ViewGroup contents = menuList(R.id.tv_viewer_menu_tab_menu_pdf);
		// The contents list has three entries, and the third is titled "Chapter 2".
		assertEquals(3, contents.getChildCount());
		assertEquals("Chapter 2", ((TextView) contents.getChildAt(2).findViewById(R.id.tv_viewer_menu_item_title_pdf)).getText().toString());
		pick(contents, 2);
		assertTrue(showsPage("3/3"));
		// The menu closes after a pick and must be gone before menuList opens it again.
		assertTrue(until(() -> book.getFragmentManager().findFragmentByTag("tag_frag_viewer_menu") == null));
		ViewGroup thumbs = menuList(R.id.tv_viewer_menu_tab_thumbnail_pdf);
		assertEquals(3, thumbs.getChildCount());
		for (int i = 0; i < 3; i++) {
			ImageView thumb = thumbs.getChildAt(i).findViewById(R.id.iv_viewer_menu_thumbnail_pdf);
			assertTrue(until(() -> showsPageText(thumb)));
		}
		pick(thumbs, 1);
		assertTrue(showsPage("2/3"));
	}

	/** Page 2 has its own music: it plays while the page is shown and stops on the next page. */
	@Test
	public void pageMusicPlaysOnItsPage() throws Exception {
		assertTrue(showsPage("1/3"));
		pause();
		// Page 1 has no music of its own.
		assertFalse(MediaPlayerModel.getInstance().isBgmPlaying());
		tap(width() - 5, 200);
		assertTrue(showsPage("2/3"));
		assertTrue(until(() -> MediaPlayerModel.getInstance().isBgmPlaying()));
		// The source playing is the downloaded file of media 2.
		assertTrue(MediaPlayerModel.getInstance().getBgmSource().endsWith(FileTool.getDownloadFileName(
				ViewerDAO.getInstance().getBookMediaById(101, 2).mediaUrl)));
		tap(width() - 5, 200);
		assertTrue(showsPage("3/3"));
		assertTrue(until(() -> !MediaPlayerModel.getInstance().isBgmPlaying()));
	}

	private RecyclerView search(String query) throws InterruptedException {
		click(R.id.btn_search);
		until(() -> book.findViewById(R.id.et_viewer_search) != null);
		EditText et = book.findViewById(R.id.et_viewer_search);
		et.setText(query);
		// Sends the search action as the keyboard would, which starts the query.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		RecyclerView rv = book.findViewById(R.id.rv_viewer_search);
		// Waits for at least one laid-out row, a condition also met by the single empty-result
		// row.
		until(() -> rv.getAdapter().getItemCount() > 0 && rv.getChildCount() > 0);
		return rv;
	}

	@Test
	public void searchFindsAndHighlightsHits() throws Exception {
		assertTrue(showsPage("1/3"));
		RecyclerView rv = search("zebra");
		// A query with no hits shows one row holding the empty-result view.
		assertNotNull(rv.getChildAt(0).findViewById(R.id.tv_viewer_search_empty_result));
		// The delete button clears the search before the next query.
		click(R.id.btn_viewer_search_delete);
		EditText et = book.findViewById(R.id.et_viewer_search);
		et.setText("chapter");
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The query "chapter" yields four rows.
		assertTrue(until(() -> rv.getAdapter().getItemCount() == 4 && rv.getChildCount() == 4));
		// "Chapter 2. The second chapter ..." on page 3
		rv.getChildAt(2).performClick();
		assertTrue(showsPage("3/3"));
		ImageView highlight = book.findViewById(R.id.iv_search_left);
		// After the jump, the hit is drawn in the highlight image over the left page.
		assertTrue(until(() -> highlight.getVisibility() == View.VISIBLE && highlight.getDrawable() != null));
	}

	private PageLinkBox link(int eventType) throws InterruptedException {
		ViewGroup media = book.findViewById(R.id.rl_media);
		// A one-element array lets the lambda store what it finds; if several links share the
		// event type, the last one in child order wins.
		PageLinkBox[] found = new PageLinkBox[1];
		assertTrue(until(() -> {
			for (int i = 0; i < media.getChildCount(); i++) {
				View v = media.getChildAt(i);
				if (v instanceof PageLinkBox && ((PageLinkBox) v).getLink().linkEventType == eventType) found[0] = (PageLinkBox) v;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	@Test
	public void pageLinksOpenPagesWebAndServicePagesAndMedia() throws Exception {
		assertTrue(showsPage("1/3"));
		link(PageLinkBox.EVENT_PAGE).performClick();
		assertTrue(showsPage("3/3"));
		// page 3: a picture link, its media fetched on demand
		PageLinkBox picture = link(PageLinkBox.EVENT_IMAGE);
		// The picture link shows its image once its media file has arrived.
		assertTrue(until(() -> ((ImageView) picture.getChildAt(0)).getDrawable() != null));
		picture.performClick();
		ViewGroup media = book.findViewById(R.id.rl_media);
		// Clicking the picture adds an ImageView as the last child of the media layer.
		assertTrue(until(() -> media.getChildAt(media.getChildCount() - 1) instanceof ImageView));
		tap(5, 200);
		assertTrue(showsPage("2/3"));
		link(PageLinkBox.EVENT_URL).performClick();
		Intent web = shadowOf(book).getNextStartedActivity();
		// A URL link opens its address with a plain ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.bravano.com/", web.getDataString());
		link(PageLinkBox.EVENT_SERVICE).performClick();
		Intent service = shadowOf(book).getNextStartedActivity();
		assertEquals(ServiceWebActivity.class.getName(), service.getComponent().getClassName());
		// A service link starts ServiceWebActivity with the link's service id in the extras.
		assertEquals(7, service.getIntExtra("bundle_key_service_id", 0));
	}
}
