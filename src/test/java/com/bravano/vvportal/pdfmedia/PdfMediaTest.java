/*
 * Drives the reader's question paper, the page-media service and the full-screen video screen
 * under Robolectric, hosted by a bare FragmentActivity. A nested subscriber on the default
 * EventBus acts as the reader: it removes the fragment tagged QUESTION_PAPER when the paper asks
 * to close, and it appends every answer event to a shared list that the tests read by arrival
 * index. For the media test, the test itself subscribes to link-click events, and its Viewer
 * callback writes what the service tells it into calls as strings. Assertions then check both the
 * content and the order of those messages. tearDown releases whatever controllers and server a
 * test created, then ends the process state through PortalTestSupport.
 */
package com.bravano.vvportal.pdfmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.database.dao.ViewerDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.pdf.PDFVideoActivity;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.statistic.StatisticIntentService;
import com.bravano.vvportal.util.DeviceChecker;
import com.bravano.vvportal.viewer.video.view.VideoView;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.viewer.pdf.event.LinkClickEvent;
import com.bravano.vvportal.viewer.pdf.mediacontroll.controller.PDFMediaService;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.HighlightStyle;
import com.bravano.vvportal.viewer.pdf.mediacontroll.model.MediaItem;
import com.bravano.vvportal.viewer.pdf.mediacontroll.player.MediaPlayer2;
import com.bravano.vvportal.viewer.pdf.state.BookState;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookMedia;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui.PageLinkBox;
import com.bravano.vvportal.viewer.questionbank.QuestionBlank;
import com.bravano.vvportal.viewer.questionbank.QuestionPaperFragment;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionOption;
import com.bravano.vvportal.viewer.questionbank.event.CloseQuestionPaperEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionAnswerEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdfMediaTest {

	/**
	 * Rebuilt in every setUp; Reader reads it when an event arrives, so it must be set before any
	 * paper is opened.
	 */
	private ActivityController<FragmentActivity> host;
	/**
	 * Filled in arrival order within one test, so in the first test index 0, 1 and 2 belong to the
	 * three papers as opened; a paper that sent no event would shift the later indexes.
	 */
	private final List<QuestionAnswerEvent> answers = new ArrayList<>();

	/** Does what the reader does with the paper: removes it when it asks to close, and hears the answers. */
	public class Reader {
		@Subscribe
		public void onClose(CloseQuestionPaperEvent e) {
			// With EventBus's default POSTING mode this runs inside post, and commitNow removes
			// the fragment before the tap that closed the paper returns, which is what lets the
			// assertNull right after a click pass.
			FragmentActivity a = host.get();
			a.getSupportFragmentManager().beginTransaction()
					.remove(a.getSupportFragmentManager().findFragmentByTag("QUESTION_PAPER")).commitNow();
		}

		@Subscribe
		public void onAnswer(QuestionAnswerEvent e) {
			// Collected rather than asserted here, so each test can check page number, grading and
			// items after the click.
			answers.add(e);
		}
	}

	private final Reader reader = new Reader();

	@Before
	public void setUp() {
		MyApplication.instance.clickAbleTime = 0;
		// Registered before the activity exists so no event from a paper can be missed.
		EventBus.getDefault().register(reader);
		// setup() carries the activity through create, start and resume, so fragments can be
		// committed at once.
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
	}

	@After
	public void tearDown() throws Exception {
		// Each of these fields is set only by the tests that use it, hence the null checks.
		if (video != null) video.pause().stop().destroy();
		if (media != null) media.destroy();
		if (server != null) server.stop();
		// The default bus outlives this test instance; left registered, the old Reader would keep
		// receiving events with a finished host and a stale answers list.
		EventBus.getDefault().unregister(reader);
		host.pause().stop().destroy();
		PortalTestSupport.endProcess();
	}

	/**
	 * Options get sequence numbers from 1 in the order given, e.g. question(7, 2, "A,C", "A", "B",
	 * "C") gives A=1, B=2, C=3, so chip index i matches sequence i+1.
	 */
	private static QuestionAnswerInfo question(int id, int type, String correct, String... options) {
		QuestionAnswerInfo q = new QuestionAnswerInfo();
		q.questionId = id;
		q.type = type;
		q.correctAnswer = correct;
		for (int i = 0; i < options.length; i++) {
			QuestionOption o = new QuestionOption();
			o.sequence = i + 1;
			o.content = options[i];
			q.options.add(o);
		}
		return q;
	}

	/**
	 * The tag must match the one Reader.onClose looks up; commitNow makes getView non-null on the
	 * next line.
	 */
	private View open(QuestionAnswerInfo q, int page) {
		host.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, QuestionPaperFragment.newInstance(q, page), "QUESTION_PAPER").commitNow();
		return host.get().getSupportFragmentManager().findFragmentByTag("QUESTION_PAPER").getView();
	}

	private static void click(View v) {
		// Idling before and after runs work posted by the previous step and by the click itself;
		// the assertTrue fails when the view has no click listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String saved(int questionId) {
		// Answers are keyed "0_" plus the question id, so question 7 is read from "0_7"; null
		// until the paper has written it.
		return MyApplication.instance.getSharedPreferences("question_answers", Context.MODE_PRIVATE).getString("0_" + questionId, null);
	}

	@Test
	public void questionPaperAnswersGradesAndSaves() throws Exception {
		// multiple choice: two chips chosen, quit closes the paper, the answer is graded and stored
		QuestionAnswerInfo multi = question(7, 2, "A,C", "A", "B", "C");
		// Page 3 is passed in here and later read back as the answer event's pageNo.
		View paper = open(multi, 3);
		FlowLayout chips = paper.findViewById(R.id.flow_layout_question_paper);
		assertEquals(3, chips.getChildCount());
		// Choice questions keep the fill-in area hidden; the fill-in paper below shows it.
		assertEquals(View.GONE, paper.findViewById(R.id.rl_question_paper_blank).getVisibility());
		// Chips 0 and 2 are options A and C, exactly the correct "A,C", so the grading comes out
		// correct.
		click(chips.getChildAt(0));
		click(chips.getChildAt(2));
		click(paper.findViewById(R.id.btn_quit_question_paper));
		assertNull(host.get().getSupportFragmentManager().findFragmentByTag("QUESTION_PAPER"));
		assertEquals(1, answers.size());
		assertEquals(3, answers.get(0).pageNo);
		assertTrue(answers.get(0).question.memberAnswer.correct);
		// The answer is stored asynchronously, so the test polls until the preference exists.
		assertTrue(PortalTestSupport.runUntil(() -> saved(7) != null));
		JSONObject stored = new JSONObject(saved(7));
		assertTrue(stored.getBoolean("correct"));
		// Items keep the order chosen: index 0 is A, index 1 is C.
		assertEquals("C", stored.getJSONArray("items").getJSONObject(1).getString("content"));

		// reopened, the saved chips show selected; single choice: a tap on another chip closes it, wrong
		QuestionAnswerInfo single = question(8, 1, "B", "A", "B");
		// Seeding a prior answer on option sequence 2 makes the reopened paper show chip 1 as
		// selected.
		single.memberAnswer.items.add(new MemberAnswerItem(2, "b"));
		paper = open(single, 4);
		chips = paper.findViewById(R.id.flow_layout_question_paper);
		assertTrue(((QuestionSelectionItem) chips.getChildAt(1)).selected);
		// On a single-choice paper a tap on a chip closes the paper by itself; no quit button is
		// pressed.
		click(chips.getChildAt(0));
		assertNull(host.get().getSupportFragmentManager().findFragmentByTag("QUESTION_PAPER"));
		// Choosing chip 0 clears the earlier selection on chip 1.
		assertFalse(((QuestionSelectionItem) chips.getChildAt(1)).selected);
		assertFalse(answers.get(1).question.memberAnswer.correct);
		assertEquals("A", answers.get(1).question.memberAnswer.items.get(0).content);

		// fill-in: the blank shows the answer and, graded wrong, the false icon and the correct answer
		QuestionAnswerInfo blank = question(9, 4, "Paris", "Paris");
		paper = open(blank, 5);
		assertEquals(View.VISIBLE, paper.findViewById(R.id.rl_question_paper_blank).getVisibility());
		((EditText) paper.findViewById(R.id.et_question_paper)).setText("Rome");
		click(paper.findViewById(R.id.btn_blank_commit_question_pager));
		QuestionAnswerInfo graded = answers.get(2).question;
		assertFalse(graded.memberAnswer.correct);
		// Only the stored answer is awaited here; the graded object is reused for the stand-alone
		// view below.
		assertTrue(PortalTestSupport.runUntil(() -> saved(9) != null));

		// Inflated without a parent, outside the paper, to check how a graded answer is drawn on
		// the page.
		QuestionBlank view = (QuestionBlank) LayoutInflater.from(host.get()).inflate(R.layout.view_question_blank, null);
		view.bindQuestion(14, 1080, 1920, 40f, 100f, graded);
		// A true first argument shows the graded state: the member's text, the status icon and the
		// correct answer.
		view.setAnswer(true, graded);
		assertEquals("Rome", ((TextView) view.findViewById(R.id.tv_answer_blank)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.iv_answer_blank_status).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.tv_answer_correct).getVisibility());
		assertEquals("Paris", ((TextView) view.findViewById(R.id.tv_answer_correct)).getText().toString());
		// not graded yet: no icon, no correct answer
		view.setAnswer(null, graded);
		assertEquals(View.GONE, view.findViewById(R.id.iv_answer_blank_status).getVisibility());
		// The ungraded state only hides the icon; its drawable stays set.
		assertNotNull(((ImageView) view.findViewById(R.id.iv_answer_blank_status)).getDrawable());
	}

	// ------------------------------------------------------------------ page media

	private ServiceController<PDFMediaService> media;
	/**
	 * Set by onPagesMedia on a bus thread and polled with runUntil.
	 */
	private LinkClickEvent pagesEvent;
	/**
	 * Each callback the test cares about adds one string, e.g. "status 21 true" when link 21
	 * starts playing.
	 */
	private final List<String> calls = new ArrayList<>();
	/**
	 * Returned by Viewer.getPlayer; null until the video part of the test creates it.
	 */
	private MediaPlayer2 videoPlayer;

	/** The viewer's side of the service: what it is told, and the video link view it shows. */
	private class Viewer implements PDFMediaService.MediaCallback {
		public void onModeChanged(int controlMode) { calls.add("mode " + controlMode); }
		public void onMediaStatus(MediaItem currentItem, boolean isPlaying, HighlightStyle highlightStyle) {
			// An absent current item is written as 0, so "status 0 false" means nothing is
			// playing.
			calls.add("status " + (currentItem == null ? 0 : currentItem.linkId) + " " + isPlaying);
		}
		public void onSourceChanged(String source) { }
		public void onItemSelected(MediaItem item) { }
		public void onSuspend(boolean suspend) { }
		public void onStop2() { }
		public void onReset() { }
		public void onRelease() { }
		public void onPause2() { }
		public void onLoadFailed(String source) { calls.add("failed " + source); }
		public boolean canGoNext() { return false; }
		public MediaPlayer2 getPlayer(MediaItem item) { return videoPlayer; }
		public void onControlsChanged(boolean hasSelected, boolean hasLinked, boolean hasPageMedia, int currentMode) {
			calls.add("controls " + hasSelected);
		}
		public void onError(String message) { }
	}

	@Subscribe
	public void onPagesMedia(LinkClickEvent e) {
		pagesEvent = e;
	}

	/** A media row of book 101 with its downloaded file (null: not downloaded). */
	private static BookMedia mediaRow(int id, int type, byte[] file) throws Exception {
		BookMedia m = new BookMedia(id, type, "http://127.0.0.1/files/book/101/media/" + id + ".mp3", 100, 101);
		if (file != null) {
			// The file is put where FileTool maps the download name in book 101's folder, so the
			// service sees the media as downloaded.
			File f = FileTool.getBookDirFileByFileName(101, FileTool.getDownloadFileName(m.mediaUrl));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), file);
			// ShadowMediaPlayer needs media info for each data source; 1500 ms duration and no
			// preparation delay let the audio finish quickly in the later poll.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
		}
		return m;
	}

	private static BookLink link(int id, int page, int event, String value) {
		return new BookLink(id, 101, page, 10, 10, 50, 20, 2, event, "link " + id, value, "", 12, "", 12, id);
	}

	@Test
	public void pdfMediaServicePlaysPageAudioAndVideo() throws Exception {
		PortalTestSupport.prepareDevice();
		// book 101's media data as its media zip is stored: an audio and a video link on page 2,
		// an audio link on page 3 whose file was never downloaded
		ViewerDAO.getInstance().insertMediaList(new ArrayList<>(Arrays.asList(mediaRow(11, 1, new byte[64]),
				mediaRow(12, 2, new byte[64]), mediaRow(13, 1, null))));
		// Link values name the media rows: 11_0_0 and 13_0_0 point at the audio rows 11 and 13,
		// and 12 at the video row.
		ViewerDAO.getInstance().insertBookLink(new ArrayList<>(Arrays.asList(link(21, 2, PageLinkBox.EVENT_AUDIO, "11_0_0"),
				link(22, 2, PageLinkBox.EVENT_VIDEO, "12"), link(23, 3, PageLinkBox.EVENT_AUDIO, "13_0_0"))));

		// The test itself subscribes so it can catch the LinkClickEvent that updateSelection
		// posts.
		EventBus.getDefault().register(this);
		try {
			media = Robolectric.buildService(PDFMediaService.class).create();
			// Calling onBind directly hands back the service instance with no real binding.
			PDFMediaService service = ((PDFMediaService.LocalBinder) media.get().onBind(null)).getService();
			BookState state = new BookState();
			state.bookId = 101;
			state.book = new Book();
			state.book.companyId = 1;
			// The reader state and the callback are given before updateSelection, which then loads
			// pages 2 and 3 of book 101.
			service.setReaderState(state);
			service.setCallback(new Viewer());
			service.updateSelection(new HashSet<>(Arrays.asList(2, 3)), new ArrayList<>(Arrays.asList(2, 3)), false, true);
			// The page groups arrive asynchronously as a LinkClickEvent.
			assertTrue(PortalTestSupport.runUntil(() -> pagesEvent != null));
			assertTrue(calls.contains("controls true"));
			// Groups are keyed by page number; page 2 holds the audio link first and the video
			// link second.
			List<MediaItem> page2 = pagesEvent.groups.get(2).linkItems;
			MediaItem audio = page2.get(0);
			MediaItem video = page2.get(1);
			MediaItem missing = pagesEvent.groups.get(3).linkItems.get(0);

			// a tap on the audio link plays it; at its end the service goes back to no media
			service.onItemAction(() -> { }, audio);
			assertTrue(service.isActive());
			assertEquals(audio, service.getCurrentItem());
			assertTrue(calls.contains("status 21 true"));
			// Playing an item records its page, 2 here, in the shared reader state.
			assertEquals(2, state.mediaPage);
			// The link tap also starts a statistics service carrying the click flag and link id
			// 21.
			Intent stat = shadowOf(MyApplication.instance).getNextStartedService();
			assertEquals(StatisticIntentService.FLAG_CLICK_LINK, stat.getIntExtra(StatisticIntentService.KEY_FLAG, -1));
			assertEquals(21, stat.getIntExtra(StatisticIntentService.KEY_LINK_ID, -1));
			// With the 1500 ms duration set in mediaRow, playback ends and the service clears its
			// current item.
			assertTrue(PortalTestSupport.runUntil(() -> !service.isActive() && service.getCurrentItem() == null));
			// After playback ends, the last thing the viewer hears is the switch to mode 0.
			assertEquals("mode 0", calls.get(calls.size() - 1));

			// the media file is missing: nothing plays, the viewer hears the load failure
			calls.clear();
			service.onItemAction(() -> { }, missing);
			// Media 13 has no file, so nothing becomes active.
			assertFalse(service.isActive());
			assertTrue(calls.contains("failed 3&qiuheti&http://127.0.0.1/files/book/101/media/13.mp3&qiuheti&13"));

			// a tap on the video link plays it in its view; the service pauses it through the viewer
			videoPlayer = new MediaPlayer2(host.get(), video);
			// videoPlayer is set before the call so Viewer.getPlayer hands it back to the service.
			service.onItemAction(videoPlayer, video);
			assertTrue(videoPlayer.isPlaying());
			service.pausePlayer();
			assertFalse(videoPlayer.isPlaying());
			service.resumePlayer();
			assertTrue(videoPlayer.isPlaying());
		} finally {
			// Unregistered even when an assertion fails, for the same reason as in tearDown.
			EventBus.getDefault().unregister(this);
		}
	}

	private ActivityController<PDFVideoActivity> video;
	private PortalServer server;

	/** The video link's player hands its video view to the service; the full screen (at 1.6 s, playing) takes it from there. */
	private VideoView openVideo(String subtitleUrl) throws Exception {
		// Stored in the field so tearDown destroys the service.
		media = Robolectric.buildService(PDFMediaService.class).create();
		PDFMediaService service = ((PDFMediaService.LocalBinder) media.get().onBind(null)).getService();
		VideoView view = new VideoView(host.get());
		service.setVideoView(view);
		// When PDFVideoActivity binds PDFMediaService, Robolectric hands it this service's binder,
		// so the screen and the test share one service.
		shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
				new ComponentName(MyApplication.instance, PDFMediaService.class), service.onBind(null));

		// Sixty-four zero bytes are enough for a local path; no decoding is involved.
		File file = new File(MyApplication.instance.getFilesDir(), "video12.mp4");
		Files.write(file.toPath(), new byte[64]);
		Intent intent = new Intent(MyApplication.instance, PDFVideoActivity.class)
				.putExtra("KEY_HAS_SUBTITLE", 1).putExtra("KEY_SUBTITLE_URL", subtitleUrl)
				.putExtra("KEY_BOOK_ID", 101).putExtra("KEY_MEDIA_ID", 12).putExtra("KEY_LINK_ID", 22)
				.putExtra("KEY_VIDEO_LOCAL_PATH", file.getAbsolutePath())
				.putExtra("KEY_PLAY_STATE", 1).putExtra("KEY_CURRENT_MEDIA_POSITION", 1600);
		video = Robolectric.buildActivity(PDFVideoActivity.class, intent).setup();
		// Focus is given explicitly because setup() does not deliver it.
		video.windowFocusChanged(true);
		return view;
	}

	@Test
	public void pdfVideoPlaysFullScreenWithSubtitles() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		String subtitleUrl = server.baseUrl() + "/course/subtitle/s1.lrc";
		VideoView view = openVideo(subtitleUrl);
		PDFMediaService service = media.get();
		PDFVideoActivity screen = video.get();

		// the video plays in the full screen; the subtitle file is fetched, and the line at 1.6 s shows
		assertTrue(PortalTestSupport.runUntil(() -> view.getParent() == screen.findViewById(R.id.pdf_video)));
		assertTrue(view.isPlaying());
		TextView subtitle = screen.findViewById(R.id.tv_video_subtitle);
		// "Second line" is the subtitle for 1.6 s, the start position put in the intent.
		assertTrue(PortalTestSupport.runUntil(() -> "Second line".equals(subtitle.getText().toString())));
		// The fetched subtitle is also written to the device's subtitle file for book 101.
		assertTrue(DeviceChecker.getSubtitleFile(101, subtitleUrl).isFile());

		// the play button pauses it; back hands the state to the service, which lets the view go
		click(screen.findViewById(R.id.btn_video_play));
		assertFalse(view.isPlaying());
		screen.onBackPressed();
		// After back, the service gives up its view and the view is detached.
		assertTrue(PortalTestSupport.runUntil(() -> service.getVideoView() == null));
		assertNull(view.getParent());
	}

	@Test
	public void aSubtitleThatFailedToLoadIsFetchedAgainWhenTurnedOn() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		String subtitleUrl = server.baseUrl() + "/course/subtitle/s1.lrc";
		// The port is kept so the server can later come back on the same port, keeping the
		// subtitle URL in the intent valid.
		int port = new java.net.URL(subtitleUrl).getPort();
		server.stop();
		// Subtitles start off, so the first fetch happens only on the button tap.
		com.bravano.vvportal.setting.SettingsUtil.setSubtitleOn(false);
		VideoView view = openVideo(subtitleUrl);
		PDFVideoActivity screen = video.get();
		assertTrue(PortalTestSupport.runUntil(() -> view.getParent() == screen.findViewById(R.id.pdf_video)));
		// Lets timed main-thread work from the screen's start run before the button is used.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));

		// subtitles turned on with the portal out of reach: the fetch fails, no line shows, the video plays on
		screen.findViewById(R.id.btn_video_subtitle).performClick();
		// The download task is held by the screen's data fragment, so its status can be polled.
		com.bravano.vvportal.download.task.SubtitleDownloadTask first = screen.getDataFragment().getSubtitleDownloadTask();
		assertNotNull(first);
		assertTrue(PortalTestSupport.runUntil(() -> first.getStatus() == android.os.AsyncTask.Status.FINISHED));
		TextView subtitle = screen.findViewById(R.id.tv_video_subtitle);
		assertEquals("", subtitle.getText().toString());
		assertTrue(view.isPlaying());

		// the portal back: subtitles off and on again fetch the file, and a line shows
		server = PortalServer.start(port, new File("stubs/server/data"));
		// Off and then on again starts a new fetch, now against the running server.
		click(screen.findViewById(R.id.btn_video_subtitle));
		click(screen.findViewById(R.id.btn_video_subtitle));
		assertTrue(PortalTestSupport.runUntil(() -> subtitle.getText().length() > 0));
		assertTrue(DeviceChecker.getSubtitleFile(101, subtitleUrl).isFile());
	}
}
