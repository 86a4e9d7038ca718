package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.bravano.vvportal.server.PortalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test set-up: the portal stand-in on a free local port, the app pointed at it, a device with storage. */
public final class PortalTestSupport {

	private PortalTestSupport() {
	}

	public static PortalServer startServer() throws Exception {
		PortalServer server = PortalServer.start(0, new File("stubs/server/data"));
		pointAppAt(server.baseUrl());
		return server;
	}

	/** Runs the launcher until it starts the main screen and closes it; returns the main screen's intent. */
	public static android.content.Intent startApp() throws InterruptedException {
		org.robolectric.android.controller.ActivityController<com.bravano.vvportal.activity.WelcomeActivity> welcome =
				org.robolectric.Robolectric.buildActivity(com.bravano.vvportal.activity.WelcomeActivity.class).setup();
		if (!runUntil(() -> shadowOf(welcome.get()).peekNextStartedActivity() != null)) throw new AssertionError("the launcher started no screen");
		android.content.Intent primary = shadowOf(welcome.get()).getNextStartedActivity();
		welcome.pause().stop().destroy();
		return primary;
	}

	public static void pointAppAt(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("vvp_prefs", Context.MODE_PRIVATE)
				.edit().putString("server_url", url).commit();
	}

	public static void prepareDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Ends the app's process after a test: stops the book download and drops the process-wide
	 * singletons (they hold the test's database, download thread and screens), so the next test
	 * starts as a new process would.
	 */
	public static void endProcess() throws Exception {
		com.bravano.vvportal.download.DownloadManager.getInstance().stopDownloadThread();
		// The app's background work ends first: a late task would make the singletons anew on this app's database.
		com.bravano.vvportal.MyApplication.instance.executorService.shutdown();
		com.bravano.vvportal.MyApplication.instance.executorService.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
		for (String name : new String[]{"download.DownloadManager", "download.api.DownloadRequestManager",
				"download.api.DownloadRequestModel", "database.tool.DatabaseConnectionTool", "database.dao.ViewerDAO",
				"database.dao.BookStoreAndSetDAO", "database.dao.StatisticDAO",
				"worker.uiworker.BookViewerWorker", "viewer.pdfviewer.variables.ViewerBookState",
				"viewer.pdfviewer.mediacontroll.model.MediaPlayerModel", "viewer.pdfviewer.mediacontroll.controller.MediaManager",
				"viewer.epubviewer.parserepub.EpubParserManager", "viewer.epubviewer.variables.ViewerEpubState",
				"database.helper.session.DbSessionManager", "database.helper.session.DownloadTaskManager",
				"microlib.database.SearchDbManager", "db.session.statistic.StatisticSessionManager"}) {
			java.lang.reflect.Field f = Class.forName("com.bravano.vvportal." + name).getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper, in steps of 100 ms of its clock, until done holds or 60 s of real time pass. */
	/** The book id of the loading screen the activity started last, or 0 when it started none (other screens are passed over). */
	public static int openedBook(android.app.Activity activity) {
		int id = 0;
		for (android.content.Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (com.bravano.vvportal.viewer.activity.ViewerLoadingActivity.class.getName().equals(i.getComponent().getClassName()))
				id = i.getIntExtra(com.bravano.vvportal.viewer.activity.ViewerLoadingActivity.KEY_BOOK_ID, 0);
		}
		return id;
	}

	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
