/*
 * Drives the app's event statistics, study-time upload, crash logging and push handling under
 * Robolectric against a local PortalServer, then checks what that server received and what the app
 * left in its database and directories. setUp starts the server and readies the device, and
 * tearDown ends the app's process and stops the server. The framework does not run services here.
 * Each test takes the intent the app queued with getNextStartedService and runs it through
 * Robolectric's service builders. Results from background work are awaited with
 * PortalTestSupport.runUntil polling a condition.
 */
package com.bravano.vvportal.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;
import com.bravano.vvportal.database.dao.StatisticDAO;
import com.bravano.vvportal.db.dao.statistic.StatisticsDao;
import com.bravano.vvportal.db.session.statistic.StatisticSession;
import com.bravano.vvportal.db.session.statistic.StatisticSessionManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.logs.CrashHandler;
import com.bravano.vvportal.logs.CrashLogIntentService;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.receiver.PushReceiver;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.server.UploadApi;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.worker.PrefsWorker;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Event statistics, study time, crash logs and push messages against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticTest {

	/**
	 * The portal server for the current test. Its uploads are read back through UploadApi, and
	 * tests replace single endpoints with server.api.
	 */
	private PortalServer server;
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// Read after prepareDevice, so this is the application that setup readied.
		app = MyApplication.instance;
	}

	/** Each test ends the app's process, so the next starts on a study database of its own. */
	@After
	public void tearDown() throws Exception {
		PortalTestSupport.endProcess();
		server.stop();
	}

	/** Runs the statistic service on the intent StatisticWorker just sent. */
	private void runStatisticService() {
		// getNextStartedService removes the oldest queued start, so each call uses up one intent.
		// The assert fails if anything other than the statistic service was queued first.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(StatisticIntentService.class.getName(), intent.getComponent().getClassName());
		// Calling onHandleIntent directly does the work on the test thread, so any upload has
		// finished when this returns.
		Robolectric.buildIntentService(StatisticIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/**
	 * Writes the uploaded bytes to a temp file and has zip4j extract every entry with key and pwd
	 * joined as the password. It then returns the named entry decoded as UTF-8. A wrong password
	 * makes the extraction throw, so a readable entry also shows that the upload's key matches.
	 */
	public static String unzip(byte[] zip, String key, String pwd, String entry) throws Exception {
		File file = File.createTempFile("upload", ".zip");
		Files.write(file.toPath(), zip);
		File dir = Files.createTempDirectory("unzipped").toFile();
		new ZipFile(file, (key + pwd).toCharArray()).extractAll(dir.getPath());
		return new String(Files.readAllBytes(new File(dir, entry).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void eventsAreZippedWithTheirKeyAndUploadedThenThrottled() throws Exception {
		// The asserts below tie the arguments to the record: 5 comes back as book_id, 3 as page_no
		// and 1 as buy_status.
		StatisticWorker.viewPage(5, 1, 3, 77L, true);
		runStatisticService();

		// One event gives one upload: this first event is sent at once, and the throttle applies
		// only to the next one.
		List<UploadApi.Upload> uploads = UploadApi.received(server);
		assertEquals(1, uploads.size());
		// The entry view_page.json holds the event name under "ev" and its records in the "dt"
		// array.
		JSONObject viewPage = new JSONObject(unzip(uploads.get(0).zip, uploads.get(0).key, "ZIP_PWD_PLACEHOLDER", "view_page.json"));
		assertEquals("view_page", viewPage.getString("ev"));
		JSONObject record = viewPage.getJSONArray("dt").getJSONObject(0);
		assertEquals(5, record.getInt("book_id"));
		assertEquals(3, record.getInt("page_no"));
		assertEquals(1, record.getInt("buy_status"));
		// After a good send the statistic directory is empty and the view-page rows are deleted,
		// so the same events cannot go up twice.
		assertEquals(0, FileTool.getStatisticHomeDir().list().length);
		assertTrue(StatisticDAO.getInstance().getViewPage().isEmpty());

		// The next event, within a day and the 100-event count, is only stored.
		StatisticWorker.bookmarkAction(5, 1, 4, 77L, 2);
		runStatisticService();
		// The count stays at one, because the bookmark row waits in the database for a later send.
		assertEquals(1, UploadApi.received(server).size());
		assertEquals(1, StatisticDAO.getInstance().getBookmark().size());
	}

	@Test
	public void failedUploadKeepsTheZipForTheNextSend() throws Exception {
		// Nothing is expected to answer on port 9 locally, so this send fails.
		PortalTestSupport.pointAppAt("http://127.0.0.1:9");
		StatisticWorker.appStart(1);
		runStatisticService();
		// The zip and its key stay; the events are out of the database.
		assertEquals(2, FileTool.getStatisticHomeDir().list().length);
		assertTrue(StatisticDAO.getInstance().getWakeSleepApp().isEmpty());

		PortalTestSupport.pointAppAt(server.baseUrl());
		// Setting the last send time to 0 lifts the throttle, so appStop is sent at once. The two
		// uploads counted are the zip left over from the failed send and the new one, and both
		// files are then gone.
		PrefsWorker.putStatisticSendTime(0);
		StatisticWorker.appStop(1);
		runStatisticService();
		assertEquals(2, UploadApi.received(server).size());
		assertEquals(0, FileTool.getStatisticHomeDir().list().length);
	}

	/**
	 * Reads the timer_id column of a study table in a session of its own. Closing it in finally
	 * also runs when the query throws.
	 */
	private List<String> timers(String table) {
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			return StatisticsDao.getInstance().getTimerIds(session, table, "timer_id");
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}

	/** Starts the study timers of a book and its lesson and stops them as a viewer does. */
	private ServiceController<StatisticService> studyAndStop() throws Exception {
		Book book = new Book();
		book.id = 12;
		book.companyId = 1;
		book.name = "Sample";
		Lesson lesson = new Lesson();
		lesson.id = 4;
		// This queues the first service start. The controller built from it is created once and
		// gets the next two commands with startIds 2 and 3.
		StatisticService.startViewerStudy(app, book, (Book) null, "bv1");
		ServiceController<StatisticService> service = Robolectric.buildService(StatisticService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Each step waits until the service has written the previous step's timer row, so the
		// commands act on the state they expect.
		assertTrue(PortalTestSupport.runUntil(() -> !timers("viewerStudy").isEmpty()));
		StatisticService.recordLesson(app, book, lesson, "bv1");
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(PortalTestSupport.runUntil(() -> !timers("lessonStudy").isEmpty()));
		// The tests treat this third command as the stop: after it they wait for the viewer timers
		// to be uploaded and cleared.
		StatisticService.startViewerStudyWithLesson(app, book, null, "bv1", lesson);
		return service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
	}

	@Test
	public void studyTimeIsUploadedAndTheUploadedRecordsDeleted() throws Exception {
		ServiceController<StatisticService> service = studyAndStop();
		// The viewer timer rows only go away after the upload, so this also waits for the post.
		assertTrue(PortalTestSupport.runUntil(() -> timers("viewerStudy").isEmpty()));

		// The post carries a header "ht" with the market flag, and an "st" array with viewer time
		// first and lesson time second. Here AT is the book id 12 and CI is the lesson id 4.
		JSONObject upload = UploadApi.studyTimes(server).get(0);
		assertEquals(app.marketFlag, upload.getJSONObject("ht").getString("MK"));
		JSONArray st = upload.getJSONArray("st");
		JSONObject viewer = st.getJSONObject(0).getJSONArray("dt").getJSONObject(0);
		assertEquals("viewerStudyTime", st.getJSONObject(0).getString("ev"));
		assertEquals(12, viewer.getInt("AT"));
		assertEquals("bv1", viewer.getString("BV"));
		assertEquals("lessonStudyTime", st.getJSONObject(1).getString("ev"));
		assertEquals(4, st.getJSONObject(1).getJSONArray("dt").getJSONObject(0).getInt("CI"));
		assertTrue(timers("lessonStudy").isEmpty());
		service.destroy();
	}

	@Test
	public void refusedStudyTimeUploadKeepsTheRecords() throws Exception {
		final AtomicBoolean asked = new AtomicBoolean();
		// Every study-time post now fails with a 500, and the flag records that the app did ask.
		server.api("postStudyTime", form -> {
			asked.set(true);
			return PortalServer.fail(500, "not now");
		});
		ServiceController<StatisticService> service = studyAndStop();
		assertTrue(PortalTestSupport.runUntil(asked::get));
		// The refusal comes back through the main looper.
		for (int i = 0; i < 15; i++) {
			// Fifteen rounds of 100 ms of looper time, each with a 50 ms real sleep, let the
			// failed answer be posted and handled before the rows are checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertFalse(timers("viewerStudy").isEmpty());
		service.destroy();
	}

	/**
	 * Makes the active network a connected one of the given ConnectivityManager type. The shelf's
	 * choice about uploading crash logs follows it in the test below.
	 */
	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Drains every queued service start and keeps the last crash-log one, or returns null if there
	 * is none. The other queued starts are thrown away.
	 */
	private Intent startedCrashLogService() {
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (CrashLogIntentService.class.getName().equals(i.getComponent().getClassName())) found = i;
		}
		return found;
	}

	@Test
	public void crashIsLoggedAndTheLogsGoUpOnWifiOnly() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		// The handler before the app's would end the test run: the crash is handed on to a recorder.
		Field next = CrashHandler.class.getDeclaredField("defaultHandler");
		next.setAccessible(true);
		// The handler that was there is saved and restored in finally, so later code sees
		// CrashHandler with its own next handler again.
		Object before = next.get(CrashHandler.getInstanceAndInit());
		next.set(CrashHandler.getInstanceAndInit(), (Thread.UncaughtExceptionHandler) (t, e) -> handedOn[0] = e);
		try {
			// An exception that escapes a new thread reaches CrashHandler. It writes an error log
			// and then passes the exception to the recorder.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			crashing.join();
		} finally {
			next.set(CrashHandler.getInstanceAndInit(), before);
		}
		assertEquals("boom", handedOn[0].getMessage());
		// Exactly one log file exists, and its text has the exception's class and message.
		File[] logs = FileTool.getErrorLogDir().listFiles();
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: boom"));

		// On a mobile network the shelf leaves the logs alone.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// setup() runs the shelf through create, start and resume. On a mobile network no
		// crash-log service gets queued.
		Robolectric.buildActivity(BookSetActivity.class).setup();
		assertNull(startedCrashLogService());

		setNetwork(ConnectivityManager.TYPE_WIFI);
		Robolectric.buildActivity(BookSetActivity.class).setup();
		Intent intent = startedCrashLogService();
		// This service is started through startCommand rather than onHandleIntent, so the upload
		// is waited for by polling.
		Robolectric.buildIntentService(CrashLogIntentService.class, intent).create().startCommand(0, 1);
		assertTrue(PortalTestSupport.runUntil(() -> UploadApi.received(server).size() == 1));
		UploadApi.Upload upload = UploadApi.received(server).get(0);
		assertEquals("crashlog", upload.kind);
		// The crash zip uses the upload's key with a different fixed password, and its entry is
		// named after the log file. The log directory is empty after the upload.
		assertTrue(unzip(upload.zip, upload.key, "startia", logs[0].getName()).contains("boom"));
		assertEquals(0, FileTool.getErrorLogDir().list().length);
	}

	@Test
	public void theStartsEventsGoUpToThePortalTheAppIsPointedAt() throws Exception {
		PortalTestSupport.startApp();
		// startApp may queue several services. Only the statistic ones are run, and together they
		// produce a single "statistic" upload.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (StatisticIntentService.class.getName().equals(i.getComponent().getClassName()))
				Robolectric.buildIntentService(StatisticIntentService.class, i).create().get().onHandleIntent(i);
		}
		assertEquals(1, UploadApi.received(server).size());
		assertEquals("statistic", UploadApi.received(server).get(0).kind);
	}

	@Test
	public void kickMessageForTheSignedInMemberShowsTheDialogAndSignsTheDeviceOut() throws Exception {
		ActivityController<BookSetActivity> shelf = Robolectric.buildActivity(BookSetActivity.class, PortalTestSupport.startApp()).setup();
		LoginWorker.login("test", "reader", "secret1");
		// A member type of 1 is the signed-in state that the kick message below must end.
		assertTrue(PortalTestSupport.runUntil(() -> app.member.type == 1));
		shelf.get().onPersonalPageClick();
		TextView account = shelf.get().fragmentManager.findFragmentByTag("frag_personal_page").getView().findViewById(R.id.tv_personal_account);
		assertEquals("Reader", account.getText().toString());
		PushReceiver receiver = new PushReceiver();
		Intent message = new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE");
		// The same intent is reused with its content extra replaced. A kick for another account
		// and a content that is not JSON are both ignored, so no kick dialog appears.
		receiver.onReceive(app, message.putExtra("content", "{\"action\":\"kick\",\"account\":\"other\"}"));
		receiver.onReceive(app, message.putExtra("content", "not json"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shelf.get().fragmentManager.findFragmentByTag("frag_tag_been_kick"));
		receiver.onReceive(app, message.putExtra("content", "{\"action\":\"kick\",\"account\":\"reader\"}"));
		// Kicking the signed-in account turns the member into type 2, in memory and in prefs. The
		// personal page's account label goes back to the login prompt, and the kick dialog is
		// shown.
		assertTrue(PortalTestSupport.runUntil(() -> app.member.type == 2 && app.getString(R.string.personal_login).equals(account.getText().toString())));
		assertEquals(2, PrefsWorker.getMember().type);
		assertTrue(PortalTestSupport.runUntil(() -> shelf.get().fragmentManager.findFragmentByTag("frag_tag_been_kick") != null));
		shelf.pause().stop().destroy();
	}
}
