package com.bravano.vvportal.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.setting.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The course player screen, started by its intent on a session the course screen gives it. */
@RunWith(RobolectricTestRunner.class)
public class MultimediaActivityTest {

	private PortalServer server;
	private MultimediaService service;
	private ActivityController<MultimediaActivity> controller;
	private MultimediaActivity activity;

	@Before
	public void setUp() throws Exception {
		server = CoursePlayerTest.startCourseServer();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) controller.pause().stop().destroy();
		if (service != null) service.onDestroy();
		server.stop();
		PortalTestSupport.endProcess();
	}

	/**
	 * Course 1 (to be bought, lesson 1 a trial), 2 or 3 (free) of the stand-in (.mp4: a video lesson), then the screen,
	 * on the service still running if there is one.
	 */
	private void open(int courseId, String[] subtitleKeys, String... files) throws Exception {
		CoursePlayerTest.requestPlayback(courseId, subtitleKeys, files);
		if (service == null) {
			service = Robolectric.buildService(MultimediaService.class).create().get();
			shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
					new ComponentName(MyApplication.instance, MultimediaService.class), service.onBind(null));
		}
		// The system hands the service the session's starts.
		for (Intent start; (start = shadowOf(MyApplication.instance).getNextStartedService()) != null; ) {
			service.onStartCommand(start, 0, 1);
		}
		controller = Robolectric.buildActivity(MultimediaActivity.class,
				new Intent(MyApplication.instance, MultimediaActivity.class)).setup();
		activity = controller.get();
	}

	/** The text of a subtitle file's first line ("[mm:ss.xx]text"). */
	private static String firstLine(String subtitleKey) throws Exception {
		String line = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("stubs/server/data/course/files/subtitle/" + subtitleKey)).get(0);
		return line.substring(line.indexOf(']') + 1);
	}

	/** Whether the subtitle page comes to show the first line of that file ("": no lines). */
	private boolean showsLines(String subtitleKey) throws Exception {
		String first = subtitleKey.isEmpty() ? "" : firstLine(subtitleKey);
		return PortalTestSupport.runUntil(() -> {
			android.view.ViewGroup lines = activity.findViewById(R.id.ll_multimedia_audio_lines);
			return lines != null && first.equals(lines.getChildCount() == 0 ? "" : ((TextView) lines.getChildAt(0)).getText().toString());
		});
	}

	/** A form post to the stand-in, as the billing's paid answer would make it. */
	private String post(String api, String form) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/api/" + api).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsShowsSubtitlesPausesSeeksRepeatsAndStopsAtTheTrialLimit() throws Exception {
		open(1, new String[] {"s1.lrc"}, "1/lesson1.wav", "1/lesson2.wav");
		assertTrue(PortalTestSupport.runUntil(service::isPlayerPlaying));
		assertTrue(PortalTestSupport.runUntil(() -> text(R.id.tv_multimedia_total_time).equals("00:03")));
		assertEquals("Course 1", text(R.id.tv_multimedia_title));
		// The subtitle page: the lesson's lines from the stand-in's subtitle file.
		assertTrue(showsLines("s1.lrc"));

		activity.findViewById(R.id.btn_multimedia_play).performClick();
		assertFalse(service.isPlayerPlaying());
		activity.findViewById(R.id.btn_multimedia_play).performClick();
		assertTrue(service.isPlayerPlaying());

		// Seek: 400 of 1000 steps of 3 s.
		activity.onProgressChanged(activity.mSeekBar, 400, true);
		activity.onStopTrackingTouch(activity.mSeekBar);
		assertEquals(1200, service.getProgress());
		assertEquals("00:01", text(R.id.tv_multimedia_cur_time));

		// Previous from the first lesson; next into lesson 2, locked by the trial.
		activity.findViewById(R.id.btn_multimedia_prev).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.sts_17004), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_multimedia_next).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.sts_17009), ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.getCurrentLessonNo());

		activity.findViewById(R.id.btn_multimedia_repeat_mode).performClick();
		assertEquals(SettingsUtil.PLAY_MODE_REPEAT, SettingsUtil.getPlayMode());
		assertEquals(activity.getString(R.string.sts_17006), text(R.id.tv_multimedia_repeat_hint));

		// The course menu: lesson 1 playing, lesson 2 locked; a tap on lesson 1 plays it again.
		activity.findViewById(R.id.btn_multimedia_play_list).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> {
			RecyclerView rv = activity.findViewById(R.id.rv_multimedia_playlist);
			return rv != null && rv.getChildCount() == 2;
		}));
		RecyclerView rows = activity.findViewById(R.id.rv_multimedia_playlist);
		assertEquals("Playing", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_multimedia_playlist_lesson_state)).getText().toString());
		assertEquals("Locked", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_multimedia_playlist_lesson_state)).getText().toString());
		rows.getChildAt(1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, service.getCurrentLessonNo());

		// The course is bought (paid at the portal, the store keeps it as paid): the screen
		// refreshes, lesson 2 opens and plays next.
		String order = new org.json.JSONObject(post("createOrder", "userId=7&itemId=1&itemType=1&name=Course1")).getString("orderId");
		post("confirmOrder", "orderId=" + order + "&result=out_trade_no=" + order);
		com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().openSession()
				.put("ml_book_1", "{\"id\":1,\"name\":\"Course 1\",\"charge\":3,\"payed\":2}");
		com.bravano.vvportal.database.helper.session.DbSessionManager.getInstance().closeSession();
		org.greenrobot.eventbus.EventBus.getDefault().post(new com.bravano.vvportal.multimedia.event.NotifyBuyEvent(1,
				com.bravano.vvportal.constants.BookTypes.PURCHASE_BOOK));
		assertTrue(PortalTestSupport.runUntil(() -> ((TextView) rows.getChildAt(1)
				.findViewById(R.id.tv_multimedia_playlist_lesson_state)).getText().length() == 0));
		activity.findViewById(R.id.btn_multimedia_next).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> service.getCurrentLessonNo() == 2 && service.isPlayerPlaying()));
		// Lesson 2 has no subtitles: lesson 1's lines are gone.
		assertTrue(showsLines(""));
	}

	@Test
	public void eachLessonShowsItsOwnLinesAndASecondCourseOnTheRunningServicePlaysItsTappedLesson() throws Exception {
		MyApplication.instance.member.type = 1;
		open(3, new String[] {"s1.lrc", "s2.lrc"}, "1/lesson1.wav", "1/lesson2.wav", "1/lesson1.wav");
		assertTrue(showsLines("s1.lrc"));
		// Each lesson repeats, so none plays on by itself.
		activity.findViewById(R.id.btn_multimedia_repeat_mode).performClick();
		activity.findViewById(R.id.btn_multimedia_next).performClick();
		assertTrue(showsLines("s2.lrc"));
		activity.findViewById(R.id.btn_multimedia_next).performClick();
		assertTrue(showsLines(""));
		// Back to lesson 2, its file now on the device.
		activity.findViewById(R.id.btn_multimedia_prev).performClick();
		assertTrue(showsLines("s2.lrc"));

		// A signed-in member leaves the player; the service plays on and serves course 1, started at its lesson 1.
		activity.onBackPressed();
		controller.pause().stop().destroy();
		open(1, new String[] {"s1.lrc"}, "1/lesson1.wav", "1/lesson2.wav");
		assertTrue(PortalTestSupport.runUntil(() -> service.getCurrentLesson() != null && service.getCurrentLesson().id == 11
				&& service.isPlayerPlaying()));
		assertTrue(showsLines("s1.lrc"));
	}

	@Test
	public void aMissingLessonFileShowsTheErrorDialog() throws Exception {
		open(2, null, "2/gone.wav");
		assertTrue(PortalTestSupport.runUntil(() ->
				activity.getSupportFragmentManager().findFragmentByTag("ALERT_VIDEO_ERROR") != null));
		assertFalse(service.isPlayerPlaying());
	}

	@Test
	public void aVideoLessonPlaysOnItsSurfacePausesGoesFullScreenAndPausesInTheBackground() throws Exception {
		// On wifi: a video streams (on a mobile network only if the user allowed it).
		shadowOf(MyApplication.instance.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		open(2, null, "1/lesson3.mp4");
		// The video part shows; once its surface is there (the platform's call) the lesson plays on it.
		assertTrue(PortalTestSupport.runUntil(() -> {
			androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
			return f != null && f.isVisible();
		}));
		com.bravano.vvportal.multimedia.video.VideoFragment video = (com.bravano.vvportal.multimedia.video.VideoFragment)
				activity.getSupportFragmentManager().findFragmentByTag("FRAG_MULTIMEDIA_VIDEO");
		android.view.SurfaceView picture = activity.findViewById(R.id.sv_multimedia_video);
		android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
		android.view.SurfaceHolder holder = new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public android.view.Surface getSurface() {
				return surface;
			}
		};
		for (android.view.SurfaceHolder.Callback c : shadowOf(picture).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
		assertTrue(PortalTestSupport.runUntil(() -> service.isPlayerPlaying() && video.isPlaying()));
		assertTrue(PortalTestSupport.runUntil(() -> text(R.id.tv_multimedia_video_total_time).equals("00:03")));

		// The video's own play button pauses and plays it.
		activity.findViewById(R.id.btn_multimedia_video_play).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> !service.isPlayerPlaying() && !video.isPlaying()));
		activity.findViewById(R.id.btn_multimedia_video_play).performClick();
		assertTrue(PortalTestSupport.runUntil(() -> service.isPlayerPlaying() && video.isPlaying()));

		// Full screen: the zoom button turns the screen; turned, the picture fills it; back turns it upright.
		activity.findViewById(R.id.btn_multimedia_video_zoom).performClick();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		android.content.res.Configuration turned = new android.content.res.Configuration(activity.getResources().getConfiguration());
		turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		assertTrue(activity.isFullScreen());
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, picture.getLayoutParams().height);
		activity.onBackPressed();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(activity.isFinishing());

		// Away, the video pauses; back, it plays on.
		controller.pause();
		assertFalse(service.isPlayerPlaying());
		controller.resume();
		assertTrue(PortalTestSupport.runUntil(service::isPlayerPlaying));
	}
}
