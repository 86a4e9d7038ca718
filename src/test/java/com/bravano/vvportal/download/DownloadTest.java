/*
 * Robolectric tests of book downloads and the loading screen. Each test first runs the welcome
 * screen's start against the test portal server. It then puts a local HttpServer between the app
 * and that server's files by pointing appInfo.speedUrl at it. This proxy records each requested
 * file with its Range header, and it can fail one file with a 500 or cut one file halfway. Books
 * are opened as a cover tap opens them, and the tests check the viewer, the stored download
 * status, the files written and the requests made.
 */
package com.bravano.vvportal.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.receiver.GlobalReceiver;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.activity.BookActivity;
import com.bravano.vvportal.viewer.activity.EpubActivity;
import com.bravano.vvportal.viewer.activity.ViewerLoadingActivity;
import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;
import com.bravano.vvportal.viewer.pdfviewer.util.PdfUtil;
import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/** Book downloads from the portal stand-in and the loading screen, opened as a cover tap opens them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private PortalServer server;
	/** Between the app and the stand-in's files: notes each file and Range asked, fails or cuts a file. */
	private HttpServer files;
	/**
	 * The proxy's handler threads add to this list while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	/**
	 * These are volatile because the test thread sets them and the handler threads read them. Each
	 * holds "-" until a test names a file to fail or to cut.
	 */
	private volatile String failing = "-";
	private volatile String cutting = "-";

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// Wi-Fi is the default, so downloads start without the mobile-data question that the
		// mobile tests expect.
		network(ConnectivityManager.TYPE_WIFI);
		// The start: token, member, app info. (A failed start toasts and ends the app: its screen goes first.)
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		// This waits for either the next screen or a toast. The welcome screen is destroyed before
		// main is asserted, so it is torn down even when the start fails.
		PortalTestSupport.runUntil(() -> shadowOf(welcome.get()).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 0);
		Intent main = shadowOf(welcome.get()).getNextStartedActivity();
		welcome.pause().stop().destroy();
		assertNotNull(main);

		// Port 0 lets the system pick a free port, which is read back below for speedUrl.
		files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool is used because a cut response keeps its handler thread sleeping for up to
		// 20 seconds, while the resumed request must still be served.
		files.setExecutor(Executors.newCachedThreadPool());
		files.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String range = ex.getRequestHeaders().getFirst("Range");
			// Only the last path segment is kept, followed by the Range value or "null" when the
			// header is absent, e.g. "book.epub bytes=0-" or "media.zip null".
			asked.add(path.substring(path.lastIndexOf('/') + 1) + " " + range);
			// This is checked before forwarding, so the failed file is recorded but never fetched
			// from the server.
			if (path.endsWith(failing)) {
				ex.sendResponseHeaders(500, -1);
				ex.close();
				return;
			}
			// The same path and Range are forwarded to the portal server, and its status, body and
			// Content-Range are relayed. Error statuses are relayed with no body.
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			if (range != null) c.setRequestProperty("Range", range);
			byte[] body = c.getResponseCode() < 400 ? c.getInputStream().readAllBytes() : new byte[0];
			if (c.getHeaderField("Content-Range") != null) ex.getResponseHeaders().set("Content-Range", c.getHeaderField("Content-Range"));
			// A length of -1 tells HttpServer to send no response body.
			ex.sendResponseHeaders(c.getResponseCode(), body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				// The cut resets itself first, so the resumed request for the same file gets a
				// whole answer. After the half is flushed, the connection stays open until
				// DownloadManager stops downloading or 20 seconds pass, and then the response ends
				// short.
				if (path.endsWith(cutting)) {
					// half of it, then nothing until the download is stopped
					cutting = "-";
					out.write(body, 0, body.length / 2);
					out.flush();
					for (long end = System.currentTimeMillis() + 20000; DownloadManager.getInstance().isDownloading()
							&& System.currentTimeMillis() < end; ) Thread.sleep(10);
					return;
				}
				out.write(body);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		files.start();
		// From here on, book files are requested through the proxy.
		MyApplication.instance.appInfo.speedUrl = "http://127.0.0.1:" + files.getAddress().getPort();
	}

	@After
	public void stop() throws Exception {
		PortalTestSupport.endProcess();
		files.stop(0);
		server.stop();
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** What a cover tap does: BookViewerWorker starts the loading screen, which starts the download. */
	private static ActivityController<ViewerLoadingActivity> open(int bookId, int bookType, String identifier) {
		// A plain activity acts as the shelf. The intent that BookViewerWorker queues on it is
		// checked and then replayed into a real ViewerLoadingActivity.
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		BookViewerWorker.getInstance().openBookLoadingAct(shelf, bookId, false, 1, "bravano", identifier, bookType);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ViewerLoadingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ViewerLoadingActivity.class, intent).setup();
	}

	/** The viewer the loading screen started, once it closed (and is gone); null when it closed without one. */
	private static String viewerOf(ActivityController<ViewerLoadingActivity> loading) throws InterruptedException {
		// The loading screen finishes itself both when it starts a viewer and when it closes
		// without one.
		assertTrue(PortalTestSupport.runUntil(loading.get()::isFinishing));
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		loading.pause().stop().destroy();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static int status(int bookId) {
		try {
			// This reads the PDF download status of the book for the current member. The
			// SQLException becomes an AssertionError so the call fits inside runUntil lambdas.
			return ViewerDAO.getInstance().getDownloadInfoWithNullCheck(bookId, 0, MyApplication.instance.member.id, false, false).pdfStatus;
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void pdfBookDownloadsIntoTheBookDirectoryAndDatabaseAndOpensThePdfViewer() throws Exception {
		// Book type 0 opens the PDF viewer, and the book's status is then polled until it reports
		// OK.
		assertEquals(BookActivity.class.getName(), viewerOf(open(101, 0, "pdf-sample")));
		assertTrue(PortalTestSupport.runUntil(() -> status(101) == DownloadConst.BOOK_DOWNLOAD_OK));

		ViewerBookState state = ViewerBookState.getInstance();
		// The sample has three pages, each with its PDF page and its search XML, and page 1
		// carries one link.
		assertEquals(3, state.pdfTotalPages);
		assertEquals(3, state.bookMenuArray.size());
		assertEquals(1, ViewerDAO.getInstance().getBookLinksByPage(101, 1).size());
		for (int page = 1; page <= 3; page++) {
			assertTrue(PdfUtil.pageExists(101, state.bookBigPdfFileUrl, page));
			assertTrue(FileTool.getSearchXmlFile(101, page).isFile());
		}
		assertTrue(ViewerDAO.getInstance().checkBookDownloadCompleted(101));
	}

	@Test
	public void mobileNetworkStopsTheDownloadAsksAndResumesItWhereItStoppedThenOpensTheEpubViewer() throws Exception {
		// This arms the proxy to cut the EPUB file halfway.
		cutting = "book.epub";
		ActivityController<ViewerLoadingActivity> screen = open(102, 1, "epub-sample");
		ViewerLoadingActivity loading = screen.get();
		TextView progress = loading.findViewById(R.id.tv_epub_progress);
		// The auth part is in and half of the EPUB part: 49% + half of the other 49%.
		assertTrue(PortalTestSupport.runUntil(() -> progress.getText().length() > 0
				&& Integer.parseInt(progress.getText().toString().replace("%", "")) >= 70));

		// This switches to mobile data and delivers the connectivity broadcast. The loading screen
		// then stops the download and shows the question.
		network(ConnectivityManager.TYPE_MOBILE);
		// Registered as the bookshelf under the loading screen registers it.
		RuntimeEnvironment.getApplication().registerReceiver(new GlobalReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(PortalTestSupport.runUntil(() -> loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi") != null));
		assertFalse(DownloadManager.getInstance().isDownloading());

		DialogFragment ask = (DialogFragment) loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi");
		// Accepting continues the download over mobile data and ends in the EPUB viewer.
		ask.getView().findViewById(R.id.btn_vvp_alert_pos).performClick();
		assertEquals(EpubActivity.class.getName(), viewerOf(screen));

		File served = new File(server.dataDir(), "files/bravano/epub/epub-sample");
		// The proxy answered the first request with the file's first half, so the resumed request
		// starts there. For a 1000-byte file, it asks for bytes=500-.
		int half = (int) new File(served, "book.epub").length() / 2;
		assertEquals("[book.auth bytes=0-, book.epub bytes=0-, book.epub bytes=" + half + "-]", asked.toString());
		// The saved EPUB file must equal book.auth followed by book.epub, byte for byte, across
		// the cut.
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		whole.write(Files.readAllBytes(new File(served, "book.auth").toPath()));
		whole.write(Files.readAllBytes(new File(served, "book.epub").toPath()));
		assertArrayEquals(whole.toByteArray(), Files.readAllBytes(new File(ViewerEpubState.getInstance().epubFilePath).toPath()));
	}

	@Test
	public void invalidBookAndBrokenDownloadCloseTheLoadingScreenAndStopTheBook() throws Exception {
		// For an unknown book and identifier, no viewer opens, a toast with its own view shows,
		// and the book is marked stopped.
		assertNull(viewerOf(open(999, 0, "none")));
		assertNotNull(ShadowToast.getLatestToast().getView());
		assertEquals(DownloadConst.BOOK_DOWNLOAD_STOP, status(999));

		List<Integer> errors = new CopyOnWriteArrayList<>();
		// This receiver records the book id of each local download error broadcast.
		BroadcastReceiver shelf = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getIntExtra("key_download_id", 0));
			}
		};
		BroadcastTool.registerLocalReceiver(shelf, new IntentFilter("action_download_error"));
		// The proxy answers 500 for first.zip, so the PDF download breaks and exactly one error is
		// broadcast, for book 101.
		failing = "first.zip";
		assertNull(viewerOf(open(101, 0, "pdf-sample")));
		BroadcastTool.unregisterLocalReceiver(shelf);
		assertEquals("[101]", errors.toString());
		assertEquals(DownloadConst.BOOK_DOWNLOAD_STOP, status(101));
	}

	@Test
	public void declinedMobileDownloadStopsTheBookAndClosesItsLoadingScreen() throws Exception {
		// Mobile data is set from the start, so the question comes before the download goes on.
		network(ConnectivityManager.TYPE_MOBILE);
		ActivityController<ViewerLoadingActivity> screen = open(101, 0, "pdf-sample");
		ViewerLoadingActivity loading = screen.get();
		assertTrue(PortalTestSupport.runUntil(() -> loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi") != null));
		DialogFragment ask = (DialogFragment) loading.getFragmentManager().findFragmentByTag("frag_tag_not_wifi");
		// Declining closes the loading screen without a viewer and stops the book.
		ask.getView().findViewById(R.id.btn_vvp_alert_neg).performClick();
		assertNull(viewerOf(screen));
		assertTrue(PortalTestSupport.runUntil(() -> status(101) == DownloadConst.BOOK_DOWNLOAD_STOP));

		// Asked once: the next book opened over mobile data stops at once.
		ActivityController<ViewerLoadingActivity> again = open(102, 1, "epub-sample");
		assertNull(viewerOf(again));
		assertNull(again.get().getFragmentManager().findFragmentByTag("frag_tag_not_wifi"));
		assertEquals(DownloadConst.BOOK_DOWNLOAD_STOP, status(102));
		// In this whole test, the proxy saw only one request: media.zip, without a Range header.
		assertEquals("[media.zip null]", asked.toString());
	}
}
