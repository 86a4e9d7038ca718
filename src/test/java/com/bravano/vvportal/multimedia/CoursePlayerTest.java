package com.bravano.vvportal.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.multimedia.event.PlayRequest;
import com.bravano.vvportal.multimedia.model.Album;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.multimedia.model.PlayRecord;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.playback.PlaybackCallback;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.setting.SettingsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoursePlayerTest {

	private PortalServer server;
	private MultimediaService service;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = startCourseServer();
	}

	/** The stand-in, its media key installed as the start does, 3 s media, member 7 (type 2) signed in. */
	static PortalServer startCourseServer() throws Exception {
		PortalServer server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// The media key, as the start puts it into the native helper (its stand-in).
		com.android.awsomedemo.DemoTool.installedKey = server.readJson("course/media.json").getString("mediaKey");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MyApplication.instance.member = new Member();
		MyApplication.instance.member.id = 7;
		MyApplication.instance.member.type = 2;
		return server;
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) service.onDestroy();
		server.stop();
		PortalTestSupport.endProcess();
	}

	/**
	 * The course screen's part: course 1 of the stand-in (to be bought, lesson 1 open as a trial) or 2 (free)
	 * with the lesson files (.mp4: a video lesson), each with its subtitle of subtitleKeys (if any), handed to the service.
	 */
	static void requestPlayback(int courseId, String[] subtitleKeys, String... files) {
		Book book = new Book();
		book.id = courseId;
		book.name = "Course " + courseId;
		book.charge = courseId == 1 ? 3 : 0;
		Album album = new Album();
		album.id = courseId;
		album.title = book.name;
		album.trialLessonCount = 1;
		for (int i = 0; i < files.length; i++) {
			Lesson l = new Lesson();
			l.id = courseId * 10 + i + 1;
			l.lessonNo = i + 1;
			l.position = i;
			l.courseId = courseId;
			l.name = "Lesson " + (i + 1);
			l.type = files[i].endsWith(".mp4") ? Lesson.TYPE_VIDEO : Lesson.TYPE_AUDIO;
			l.fileUrl = files[i];
			l.subtitleKey = subtitleKeys != null && i < subtitleKeys.length ? subtitleKeys[i] : null;
			album.lessons.add(l);
			album.lessonMap.put(l.lessonNo, l);
		}
		PlayRequest request = new PlayRequest();
		request.book = book;
		request.course = album;
		request.playRecord = new PlayRecord();
		request.playRecord.memberId = 7;
		// An unbought course plays as a trial.
		request.playRecord.trialLimited = book.charge == 3;
		PlayRecord.apply(book, album, request.playRecord);
		MultimediaService.startPlayback(request);
	}

	/** The course's playback on the service, which the test listens to. */
	private void start(int courseId, String... files) {
		requestPlayback(courseId, null, files);
		service = Robolectric.buildService(MultimediaService.class).create().get();
		service.addListener(new PlaybackCallback() {
			@Override public void onBuyRequired() { heard.add("buy"); }
			@Override public void onFirstLesson() { heard.add("first"); }
			@Override public void onError(boolean showError) { heard.add("error " + showError); }
		});
	}

	@Test
	public void audioLessonDownloadsDecryptsPlaysSeeksAndRepeatsWithinTheTrial() throws Exception {
		start(1, "1/lesson1.wav", "1/lesson2.wav");
		assertTrue(service.playLessonAt(0, false));
		assertTrue(PortalTestSupport.runUntil(service::isPlayerPlaying));
		File plain = new File("stubs/server/data/course/files/1/lesson1.wav");
		File decrypted = new File(new File(MyApplication.instance.getCacheDir(), "course/1"),
				com.bravano.vvportal.util.DeviceChecker.getFileName("1/lesson1.wav"));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(decrypted.toPath()));
		assertEquals(3, service.getCurrentLesson().downloadStatus);

		service.seekTo(1200);
		assertEquals(1200, service.getProgress());
		// Previous from the first lesson, and next into the locked lesson 2 (trial limit reached).
		assertFalse(service.playPreviousLesson());
		assertFalse(service.playNextLesson());
		assertEquals("[first, buy]", heard.toString());
		assertTrue(service.isPlayerPlaying());

		// Repeat: at its end the lesson plays again.
		SettingsUtil.setRepeatMode(SettingsUtil.PLAY_MODE_REPEAT);
		service.pausePlayback();
		service.seekTo(2990);
		service.playNext();
		assertTrue(PortalTestSupport.runUntil(() -> service.getProgress() == 0 && service.isPlayerPlaying()));
		assertEquals(1, service.getCurrentLessonNo());
	}

	@Test
	public void missingLessonFileStopsWithAnError() throws Exception {
		start(2, "2/gone.wav");
		assertTrue(service.playLessonAt(0, false));
		assertTrue(PortalTestSupport.runUntil(() -> heard.contains("error true")));
		assertFalse(service.isPlayerPlaying());
	}
}
