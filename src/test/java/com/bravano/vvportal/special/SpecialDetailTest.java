package com.bravano.vvportal.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.database.dao.BookStoreAndSetDAO;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.BaseMultimediaFragment;
import com.bravano.vvportal.fragment.SpecialDetailFragment;
import com.bravano.vvportal.goods.GoodsPayFragment;
import com.bravano.vvportal.multimedia.MultimediaActivity;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The course detail page (SpecialDetailFragment) in the program's page host, started by its intent, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpecialDetailTest {

	private static final String PLAYER = "com.bravano.vvportal.multimedia.MultimediaActivity";

	private PortalServer server;
	private PersonalPageActivity host;

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// The start chain: app token and a guest member.
		PortalTestSupport.startApp();
	}

	/** Whether the screen named was started since the last look (the start chain's screens are passed over). */
	private boolean started(String className) {
		boolean found = false;
		for (Intent i; (i = shadowOf(host).getNextStartedActivity()) != null; ) {
			found |= i.getComponent() != null && className.equals(i.getComponent().getClassName());
		}
		return found;
	}

	@After
	public void stop() throws Exception {
		host.finish();
		shadowOf(Looper.getMainLooper()).idle();
		MultimediaService.resetAll();
		server.stop();
		PortalTestSupport.endProcess();
	}

	/** The course's detail page, in a new page host. */
	private void open(int courseId) {
		Book course = new Book();
		course.id = courseId;
		host = Robolectric.buildActivity(PersonalPageActivity.class, new Intent(MyApplication.instance, PersonalPageActivity.class)
				.putExtra(PersonalPageActivity.KEY_PAGE, PersonalPageActivity.PAGE_SPECIAL_DETAIL)
				.putExtra(PersonalPageActivity.KEY_DATA, course)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View view) throws InterruptedException {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(MyApplication.instance.clickAbleTime);
	}

	private String text(int id) {
		return ((TextView) host.findViewById(id)).getText().toString();
	}

	private RecyclerView list() {
		return host.findViewById(R.id.rv_special_detail);
	}

	/** The titles of the lesson rows, top to bottom. */
	private String rows() {
		StringBuilder b = new StringBuilder();
		RecyclerView rv = list();
		for (int i = 0; i < rv.getChildCount(); i++) {
			b.append(i == 0 ? "" : ",").append(((TextView) rv.getChildAt(i).findViewById(R.id.tv_special_detail_item_title)).getText());
		}
		return b.toString();
	}

	private static void assertToast(String text) throws InterruptedException {
		assertTrue("latest toast: " + ShadowToast.getTextOfLatestToast(),
				PortalTestSupport.runUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}

	@Test
	public void courseToBuyShowsItsLessonsPlaysTheTrialAndSendsTheRestToGoodsPay() throws Exception {
		open(1);
		assertTrue(PortalTestSupport.runUntil(() -> list().getChildCount() == 3));
		assertEquals("Listening Basics", text(R.id.tv_special_detail_title));
		assertEquals("¥9.90 Buy", text(R.id.btn_special_bot_action));
		assertEquals(View.VISIBLE, host.findViewById(R.id.btn_special_bot_trial).getVisibility());
		assertEquals("12 bought", text(R.id.tv_special_detail_count));
		// Newest first; beyond the one trial lesson the rows are locked (billing stand-in: unpaid).
		assertEquals("At the market,Numbers,Greetings", rows());
		RecyclerView rv = list();
		assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.iv_special_detail_item_lock).getVisibility());
		assertEquals(View.GONE, rv.getChildAt(2).findViewById(R.id.iv_special_detail_item_lock).getVisibility());

		// The trial lesson plays, limited to the trial, in the course player.
		click(rv.getChildAt(2).findViewById(R.id.root_special_detail_item));
		assertTrue(started(PLAYER));
		assertEquals(1, MultimediaService.getBook().id);
		assertTrue(MultimediaService.getPlayerConfig().trialLimited);
		assertFalse(MultimediaService.getPlayerConfig().isLessonAvailable(2));
		// The player screen on that playback: the course's name, the lesson's subtitle lines as it plays;
		// previous and next go by lesson number, whatever the order of the list's rows.
		MultimediaService service = playing();
		assertEquals("Listening Basics", ((TextView) player.get().findViewById(R.id.tv_multimedia_title)).getText().toString());
		assertTrue(PortalTestSupport.runUntil(() -> {
			ViewGroup lines = player.get().findViewById(R.id.ll_multimedia_audio_lines);
			return lines != null && lines.getChildCount() > 0;
		}));
		assertEquals("Lesson one", ((TextView) ((ViewGroup) player.get().findViewById(R.id.ll_multimedia_audio_lines)).getChildAt(0)).getText().toString());
		click(player.get().findViewById(R.id.btn_multimedia_prev));
		assertToast(host.getString(R.string.sts_17004));
		click(player.get().findViewById(R.id.btn_multimedia_next));
		assertToast(host.getString(R.string.sts_17009));
		assertEquals(1, service.getCurrentLessonNo());
		player.pause().stop().destroy();
		service.onDestroy();

		// A locked lesson opens the goods pay panel for that lesson; so does the buy button (next locked lesson).
		click(rv.getChildAt(1).findViewById(R.id.root_special_detail_item));
		GoodsPayFragment pay = (GoodsPayFragment) host.fragmentManager().findFragmentByTag(BaseMultimediaFragment.TAG_GOODS_PAY);
		assertNotNull(pay);
		assertEquals(1, ((Book) pay.getArguments().getSerializable("KEY_DATA")).id);
		assertEquals(2, ((com.bravano.vvportal.multimedia.model.Lesson) pay.getArguments().getSerializable("KEY_LESSON_ID")).lessonNo);
		host.popFragment();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.fragmentManager().findFragmentByTag(BaseMultimediaFragment.TAG_GOODS_PAY));
		click(host.findViewById(R.id.btn_special_bot_action));
		assertNotNull(host.fragmentManager().findFragmentByTag(BaseMultimediaFragment.TAG_GOODS_PAY));
		assertFalse(started(PLAYER));

		// The pay panel asks the guest to log in; the login leaves the detail and the panel open.
		java.util.List<androidx.fragment.app.Fragment> open = new java.util.ArrayList<>(host.fragmentManager().getFragments());
		click(host.findViewById(R.id.tv_goods_pay_btn));
		assertNotNull(host.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> host.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") == null));
		assertEquals(open, host.fragmentManager().getFragments());
	}

	private ActivityController<MultimediaActivity> player;

	/** The course player on the playback the page asked for (its service bound), once it plays. */
	private MultimediaService playing() throws Exception {
		com.android.awsomedemo.DemoTool.installedKey = server.readJson("course/media.json").getString("mediaKey");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		MultimediaService service = Robolectric.buildService(MultimediaService.class).create().get();
		shadowOf(MyApplication.instance).setComponentNameAndServiceForBindService(
				new ComponentName(MyApplication.instance, MultimediaService.class), service.onBind(null));
		player = Robolectric.buildActivity(MultimediaActivity.class, new Intent(MyApplication.instance, MultimediaActivity.class)).setup();
		assertTrue(PortalTestSupport.runUntil(service::isPlayerPlaying));
		return service;
	}

	/** The course's goods pay panel (its buy button), then the panel's lesson picker. */
	private View lessonPicker() throws Exception {
		click(host.findViewById(R.id.btn_special_bot_action));
		GoodsPayFragment pay = (GoodsPayFragment) host.fragmentManager().findFragmentByTag(BaseMultimediaFragment.TAG_GOODS_PAY);
		RecyclerView options = pay.getView().findViewById(R.id.rv_goods_pay);
		assertTrue(PortalTestSupport.runUntil(() -> options.getChildCount() == 3));
		click(options.getChildAt(2));
		return pay.getChildFragmentManager().findFragmentByTag("FRAG_LESSON_SELECT").getView();
	}

	/** The pay dialog shown, with its kind and name. */
	private android.app.DialogFragment payDialog(String kind, String name) {
		android.app.DialogFragment dialog = (android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("frag_tag_pay");
		assertEquals(kind, ((TextView) dialog.getDialog().findViewById(R.id.tv_pay_type)).getText().toString());
		assertEquals(name, ((TextView) dialog.getDialog().findViewById(R.id.tv_pay_name)).getText().toString());
		return dialog;
	}

	/** The billing takes the member's payment (Alipay's answer for a payment made): set by this test only. */
	@Implements(com.alipay.sdk.app.PayTask.class)
	public static class PaidPayTask {
		@Implementation
		public Map<String, String> payV2(String orderInfo, boolean showLoading) {
			Map<String, String> result = new HashMap<>();
			result.put("resultStatus", "9000");
			result.put("result", orderInfo);
			return result;
		}
	}

	@Test
	@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
	public void lessonsOrderNamesItsLessonsAndBoughtLessonsAreNotChargedAgain() throws Exception {
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
		open(1);
		assertTrue(PortalTestSupport.runUntil(() -> list().getChildCount() == 3));
		// The member picks lesson 2 and pays (PaidPayTask: the billing took the payment).
		View picker = lessonPicker();
		click(((RecyclerView) picker.findViewById(R.id.rv_lesson_select)).getChildAt(1));
		click(picker.findViewById(R.id.btn_lesson_select_right));
		android.app.DialogFragment dialog = payDialog("Lessons", "Listening Basics: Numbers");
		click(dialog.getDialog().findViewById(R.id.btn_pay_alipay));
		assertTrue(PortalTestSupport.runUntil(() -> host.getFragmentManager().findFragmentByTag("frag_tag_pay") == null));
		host.popFragment();
		host.popFragment();
		shadowOf(Looper.getMainLooper()).idle();

		// The portal kept the order's lesson: the course's page shows it bought, the picker doesn't count it.
		open(1);
		assertTrue(PortalTestSupport.runUntil(() -> list().getChildCount() == 3));
		assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.iv_special_detail_item_lock).getVisibility());
		// The bought lesson plays when its row is tapped.
		click(list().getChildAt(1).findViewById(R.id.root_special_detail_item));
		assertTrue(started(PLAYER));
		MultimediaService service = playing();
		assertEquals(2, service.getCurrentLessonNo());
		player.pause().stop().destroy();
		service.onDestroy();
		picker = lessonPicker();
		click(((RecyclerView) picker.findViewById(R.id.rv_lesson_select)).getChildAt(1));
		assertEquals("0 selected", ((TextView) picker.findViewById(R.id.tv_lesson_select_selected_count)).getText().toString());
		click(picker.findViewById(R.id.tv_lesson_select_filter_select_all));
		assertEquals("2 selected", ((TextView) picker.findViewById(R.id.tv_lesson_select_selected_count)).getText().toString());
		assertEquals("5.00 CNY", ((TextView) picker.findViewById(R.id.tv_lesson_select_real_price)).getText().toString());
		// All lessons not bought yet: the order names lessons 1 and 3.
		click(picker.findViewById(R.id.btn_lesson_select_left));
		payDialog("Lessons", "Listening Basics: Greetings At the market");
	}

	@Test
	public void freeCourseListsFiltersOrdersAndGoesIntoTheBookcaseOnce() throws Exception {
		open(5);
		assertTrue(PortalTestSupport.runUntil(() -> list().getChildCount() == 3));
		assertEquals("Cheese,Bread,Apple", rows());
		assertEquals("Newest first", text(R.id.tv_special_order));
		assertEquals("3 lessons", text(R.id.tv_special_detail_filter_count));
		assertEquals(View.GONE, host.findViewById(R.id.group_special_detail_btn).getVisibility());

		click(host.findViewById(R.id.btn_special_detail_order));
		assertTrue(PortalTestSupport.runUntil(() -> "Apple,Bread,Cheese".equals(rows())));
		assertEquals("Oldest first", text(R.id.tv_special_order));

		// The filter panel: the year over its chips (all, month 1, month 2); month 2 leaves one lesson.
		click(host.findViewById(R.id.btn_special_detail_filter));
		View panel = host.findViewById(R.id.group_filter);
		assertEquals(View.VISIBLE, panel.getVisibility());
		RecyclerView filters = host.findViewById(R.id.rv_special_filter);
		assertTrue(PortalTestSupport.runUntil(() -> filters.getChildCount() == 4));
		assertEquals("Month 2", ((TextView) filters.getChildAt(3).findViewById(R.id.tv_special_filter_month)).getText().toString());
		click(filters.getChildAt(3));
		assertTrue(PortalTestSupport.runUntil(() -> "Cheese".equals(rows())));
		assertEquals("2024, month 2", text(R.id.tv_special_filter));
		assertEquals("1 lessons", text(R.id.tv_special_detail_filter_count));
		assertEquals(View.GONE, panel.getVisibility());

		// Into the bookcase (the member's collection), then once more: already there.
		assertEquals("Add to bookcase", text(R.id.btn_special_detail_top_bookcase));
		click(host.findViewById(R.id.btn_special_detail_top_bookcase));
		assertToast("Added to your bookcase");
		assertEquals("In bookcase", text(R.id.btn_special_detail_top_bookcase));
		assertTrue(BookStoreAndSetDAO.getInstance().isColl(MyApplication.instance.member.id, 5, 1));
		click(host.findViewById(R.id.btn_special_detail_top_bookcase));
		assertToast("Already in your bookcase");
	}

	@Test
	public void emptyCourseAsksAGuestToLogInAndFailuresCloseThePage() throws Exception {
		// No lessons: the detail shows, with an empty list; reading it (charge 2) needs a login.
		open(6);
		assertTrue(PortalTestSupport.runUntil(() -> "Coming Soon".equals(text(R.id.tv_special_detail_title))));
		assertEquals(0, list().getAdapter().getItemCount());
		assertEquals(host.getString(R.string.sts_12006), text(R.id.btn_special_bot_action));
		click(host.findViewById(R.id.btn_special_bot_action));
		assertNotNull(host.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
		assertFalse(started(PLAYER));
		host.closeLoginPage();
		host.popFragment();
		assertTrue(host.isFinishing());

		// A course the portal doesn't know: the page closes itself (and with it its host).
		open(404);
		assertTrue(PortalTestSupport.runUntil(host::isFinishing));

		// The portal can't be reached: a network error, and the page closes.
		server.stop();
		open(1);
		assertToast(host.getString(R.string.error_text_net_error));
		assertTrue(PortalTestSupport.runUntil(host::isFinishing));
	}
}
