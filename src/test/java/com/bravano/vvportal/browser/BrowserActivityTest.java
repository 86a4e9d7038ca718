package com.bravano.vvportal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.constants.LocalBroadAction;
import com.bravano.vvportal.db.dao.statistic.StatisticsDao;
import com.bravano.vvportal.db.session.statistic.StatisticSession;
import com.bravano.vvportal.db.session.statistic.StatisticSessionManager;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.entity.NewsItem;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.server.BrowserApi;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.statistic.StatisticService;
import com.bravano.vvportal.tools.BroadcastTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The browser page started by its intent: page, service request, background music, news and statistics. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	private PortalServer server;
	private MultimediaService service;
	private final List<String> services = new ArrayList<>();
	private final List<ActivityController<BrowserActivity>> screens = new ArrayList<>();
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			services.add(String.valueOf(intent.getStringExtra("key_worker_data")));
		}
	};

	@Before
	public void setUp() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		BroadcastTool.registerLocalReceiver(serviceReceiver, new IntentFilter(LocalBroadAction.GET_SERVICE_SUCCESS));
		// Every page binds the media service (the player of its music, or of what another screen plays).
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(185000, 0));
		service = Robolectric.buildService(MultimediaService.class).create().get();
		shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
				new ComponentName(MyApplication.instance, MultimediaService.class), service.onBind(null));
	}

	@After
	public void tearDown() throws Exception {
		// Destroyed, each page unbinds and leaves the event bus.
		for (ActivityController<BrowserActivity> screen : screens) screen.destroy();
		BroadcastTool.unregisterLocalReceiver(serviceReceiver);
		if (service != null) service.onDestroy();
		MultimediaService.resetAll();
		MultimediaService.setBook(null);
		server.stop();
		PortalTestSupport.endProcess();
	}

	private ActivityController<BrowserActivity> start(String url, int serviceId, int serviceType, NewsItem news) {
		Intent intent = new Intent(MyApplication.instance, BrowserActivity.class)
				.putExtra("SERVICE_URL", url).putExtra("SERVICE_ID", serviceId).putExtra("SERVICE_TYPE", serviceType)
				.putExtra("KEY_BV", "1700000000").putExtra("SERVICE_WEB_URL", news);
		ActivityController<BrowserActivity> screen = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
		screens.add(screen);
		return screen;
	}

	private static WebView webView(BrowserActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(R.id.container_web)).getChildAt(0);
	}

	private static String text(BrowserActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pageLoadsAndServiceRequestIsSentOnceOnline() throws Exception {
		// A masked host shows the mask over its page; offline, the service request waits for refresh.
		ConnectivityManager cm = MyApplication.instance.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		String staging = "http://qr-stage.portal.example/help";
		BrowserActivity masked = start(staging, 7, 1, null).get();
		assertEquals(staging, shadowOf(webView(masked)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, masked.findViewById(R.id.mask).getVisibility());
		// With a service but no news item there is nothing to share; the news panel is hidden.
		assertEquals(View.GONE, masked.findViewById(R.id.btn_service_share).getVisibility());
		assertEquals(View.GONE, masked.findViewById(R.id.news_expand_book).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		masked.findViewById(R.id.btn_service_refresh).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> !services.isEmpty()));
		assertTrue(services.get(0).contains("Reading help"));
		// A second refresh sends nothing more.
		masked.findViewById(R.id.btn_service_refresh).performClick();
		settle();
		assertEquals(1, services.size());

		// Any other host shows its page as it is; a page without service id sends no request.
		String page = server.baseUrl() + "/files/help.html";
		BrowserActivity plain = start(page, -1, -1, null).get();
		assertEquals(page, shadowOf(webView(plain)).getLastLoadedUrl());
		assertEquals(View.GONE, plain.findViewById(R.id.mask).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.container_bgm).getVisibility());
	}

	@Test
	public void backgroundMusicPlaysAndSeekBarSeeks() throws Exception {
		NewsItem news = new NewsItem();
		news.bgmTitle = "Morning";
		news.bgmDuration = "185";
		news.bgmUrl = server.baseUrl() + "/files/bgm.mp3";
		BrowserActivity activity = start(server.baseUrl() + "/files/news.html", -1, -1, news).get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.container_bgm).getVisibility());
		assertEquals("Morning", text(activity, R.id.tv_bgm_title));
		assertEquals("-03:05", text(activity, R.id.tv_bgm_time_last));
		assertEquals("00:00", text(activity, R.id.tv_bgm_time_start));
		PortalTestSupport.runUntil(() -> MultimediaService.isTrialMode());
		// Bound to an idle player the page claims it for its music, which waits for the play button.
		assertTrue(MultimediaService.isTrialMode());
		assertFalse(service.isActive());

		activity.findViewById(R.id.btn_bgm_undownloaded_start).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> service.isPlayerPlaying()));
		assertEquals(news.bgmUrl, MultimediaService.getCurrentKey());
		assertEquals(185000, service.getDuration());

		// Dragging the bar to its middle seeks the music there and shows the time played and left.
		SeekBar seekBar = activity.findViewById(R.id.seekbar_bgm);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(500);
		drag.onProgressChanged(seekBar, 500, true);
		drag.onStopTrackingTouch(seekBar);
		assertEquals(92500, service.getProgress());
		assertEquals("01:32", text(activity, R.id.tv_bgm_time_start));
		assertEquals("-01:33", text(activity, R.id.tv_bgm_time_last));

		// The player bar's close stops the music and gives the player back.
		activity.onCloseRequested();
		assertFalse(service.isPlayerPlaying());
		assertFalse(MultimediaService.isTrialMode());
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void newsUpAndShareWithStatisticsStartAndEnd() throws Exception {
		MyApplication.instance.appInfo.shareUrl = "http://share.example/app";
		NewsItem news = new NewsItem();
		news.newsId = 11;
		news.channelId = 3;
		news.title = "Spring reading";
		news.upEnabled = 1;
		news.shareEnabled = 1;
		news.upCount = 4;
		news.shareCount = 2;
		news.book = new Book();
		news.book.id = 5;
		news.book.companyId = 1;
		news.lesson = new Lesson();
		ActivityController<BrowserActivity> controller = start(server.baseUrl() + "/files/news.html", 7, 6, news);
		BrowserActivity activity = controller.get();
		// The special type shows the news panel in place of the toolbar buttons.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.news_expand_book).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_service_refresh).getVisibility());
		// Opening starts the book's study record and, resumed, its viewer and lesson timers.
		assertTrue(timers().contains("course_5_1700000000"));
		List<Intent> timers = studyTimers();
		assertEquals(2, timers.size());
		assertEquals("viewerStudyTime", timers.get(0).getStringExtra("KEY_EVENT_TYPE"));
		assertEquals("lessonStudyTime", timers.get(1).getStringExtra("KEY_EVENT_TYPE"));

		// A guest's up is refused (the login dialog instead); a member's counts and is reported.
		activity.findViewById(R.id.btn_news_up).performClick();
		assertEquals(4, news.upCount);
		Member member = new Member();
		member.id = 9;
		member.type = 1;
		MyApplication.instance.member = member;
		activity.findViewById(R.id.btn_news_up).performClick();
		assertEquals("5", text(activity, R.id.tv_news_up));
		assertTrue(activity.findViewById(R.id.iv_news_up).isSelected());

		activity.findViewById(R.id.btn_news_share).performClick();
		assertEquals("3", text(activity, R.id.tv_news_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Spring reading http://share.example/app", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(PortalTestSupport.runUntil(() -> BrowserApi.newsActions(server).size() == 2));
		Map<String, String> up = BrowserApi.newsActions(server).get(0);
		assertEquals("up", up.get("action"));
		assertEquals("5", up.get("count"));
		assertEquals("11", up.get("newsId"));

		// Pausing stops the timers; leaving records the end.
		controller.pause();
		timers = studyTimers();
		assertEquals(1, timers.size());
		assertEquals(2, timers.get(0).getIntExtra("KEY_ACTION_TYPE", 0));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// Opened again with the same launch time an hour after it was left: the hour away is no study time.
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			session.db.execSQL("UPDATE " + StatisticsDao.TABLE_VIEWER + " SET last_access_time = last_access_time - 3600");
			start(server.baseUrl() + "/files/news.html", 7, 6, news);
			assertTrue(StatisticsDao.getInstance().getViewerRecords(session,
					Collections.singletonList("course_5_1700000000")).get(0).timeLong < 3600);
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}

	/** The study-timer requests started since last asked. */
	private static List<Intent> studyTimers() {
		List<Intent> found = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(MyApplication.instance).getNextStartedService()) != null) {
			if (StatisticService.class.getName().equals(next.getComponent().getClassName())) found.add(next);
		}
		return found;
	}

	/** Runs the main looper for about a second of real time, for answers that should not come. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static List<String> timers() {
		StatisticSession session = StatisticSessionManager.getInstance().openSession();
		try {
			return StatisticsDao.getInstance().getTimerIds(session, StatisticsDao.TABLE_VIEWER, "timer_id");
		} finally {
			StatisticSessionManager.getInstance().closeSession();
		}
	}
}
