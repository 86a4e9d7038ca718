/*
 * Exercises PersonalPageActivity's recharge, promo, canvasser and goods-pay pages against a local
 * PortalServer that is started before each test, after the app has been started through
 * PortalTestSupport. Each test builds the activity from an intent carrying KEY_PAGE and, where
 * needed, KEY_DATA, then waits with runUntil for lists to fill from the server before tapping. The
 * click helper runs the main looper for a second and then sleeps the app's fast-click time, so
 * that consecutive taps all register. assertToast polls the latest toast text. The tests that need
 * a member call login first and wait for member type 1.
 */
package com.bravano.vvportal.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.RechargePriceButton;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CanvasserInfo;
import com.bravano.vvportal.entity.PriceInfo;
import com.bravano.vvportal.event.WXAuthEvent;
import com.bravano.vvportal.goods.LessonSelectFragment;
import com.bravano.vvportal.multimedia.model.Lesson;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.worker.uiworker.LoginWorker;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromoRechargeGoodsTest {

	private PortalServer server;

	@Before
	public void start() throws Exception {
		// Server first, so the device preparation and the app start can reach it.
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		PortalTestSupport.startApp();
	}

	@After
	public void stop() {
		// Pending main-thread work runs while the server is still up, before it stops.
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
	}

	private static PersonalPageActivity page(Intent intent) {
		// setup() carries the page through create, start and resume.
		return Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().get();
	}

	private static Intent intent(int page) {
		return new Intent(MyApplication.instance, PersonalPageActivity.class).putExtra(PersonalPageActivity.KEY_PAGE, page);
	}

	private static void login() throws Exception {
		LoginWorker.login(null, "reader", "secret1");
		// Logging in is asynchronous; member type 1 marks a logged-in member, guests fail this
		// check.
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
	}

	/** A tap, then the main looper runs (ButterKnife's debounce) and the app's fast-click time passes. */
	private static void click(View view) throws InterruptedException {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Sleeping the fast-click time means the next tap is not taken as a double tap.
		Thread.sleep(MyApplication.instance.clickAbleTime);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the toast; a failure names the latest one. */
	private static void assertToast(String text) throws InterruptedException {
		assertTrue("latest toast: " + ShadowToast.getTextOfLatestToast(),
				PortalTestSupport.runUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
	}

	@Test
	public void guestRechargeListsAmountsAndBothPayMethodsStayUnpaid() throws Exception {
		PersonalPageActivity activity = page(intent(PersonalPageActivity.PAGE_RECHARGE));
		RecyclerView rv = activity.findViewById(R.id.group_recharge_price);
		// Three amount rows; row 1 shows a real price of 30.00.
		assertTrue(PortalTestSupport.runUntil(() -> rv.getChildCount() == 3));
		assertEquals("Price 30.00", text(rv.getChildAt(1), R.id.tv_recharge_price_real));
		assertEquals("Wallet: 0.00 Coins", text(activity.getWindow().getDecorView(), R.id.tv_recharge_wallet));
		// A guest gets the login button and a separate guest buy.
		assertEquals("Log in and buy", text(activity.getWindow().getDecorView(), R.id.btn_recharge_login_buy));
		// A guest sees both the log-in-and-buy button and a separate guest buy.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_recharge_guest_buy).getVisibility());

		click(rv.getChildAt(2));
		// Selection is single: picking row 2 clears row 0.
		assertTrue(((RechargePriceButton) rv.getChildAt(2).findViewById(R.id.rpb)).getSele());
		assertFalse(((RechargePriceButton) rv.getChildAt(0).findViewById(R.id.rpb)).getSele());
		click(activity.findViewById(R.id.btn_recharge_guest_buy));
		// Alipay (the stand-in) answers unpaid: the failure shows and the wallet keeps its balance.
		assertToast("Recharge failed");
		// A delta of 0 means the balance must stay exactly 0.
		assertEquals(0, MyApplication.instance.member.balance, 0);

		// Cleared so the next assertToast cannot match the earlier failure toast.
		ShadowToast.reset();
		// Switches the pay method before buying again.
		click(activity.findViewById(R.id.btn_recharge_wx));
		click(activity.findViewById(R.id.btn_recharge_guest_buy));
		assertToast("WeChat is not installed");

		click(activity.findViewById(R.id.btn_recharge_login_buy));
		// The login dialog is a framework fragment, so it is found through getFragmentManager.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
	}

	@Test
	public void promoRecordsGroupByMonthAndCheckoutNeedsWeChatAndABalanceOfTen() throws Exception {
		login();
		PersonalPageActivity activity = page(intent(PersonalPageActivity.PAGE_PROMO));
		RecyclerView rv = activity.findViewById(R.id.rv_promo);
		// Six rows: a month header at 0 followed by two records, then a header at 3 followed by
		// two more.
		assertTrue(PortalTestSupport.runUntil(() -> rv.getChildCount() == 6));
		View root = activity.getWindow().getDecorView();
		assertEquals("Balance 25.50", text(root, R.id.tv_promo_balance));
		// A header's text holds the month line plus that month's record count, income and payout
		// totals.
		assertEquals("2026年12月\n2 records, income 12.50, paid out 0.00", ((TextView) rv.getChildAt(0)).getText().toString());
		assertEquals("+12.50", text(rv.getChildAt(1), R.id.tv_promo_holder_p));
		assertEquals("2026年11月\n2 records, income 28.00, paid out 15.00", ((TextView) rv.getChildAt(3)).getText().toString());
		assertEquals("-15.00", text(rv.getChildAt(4), R.id.tv_promo_holder_p));
		// The payout row at 4 hides its tv_promo_holder_c field.
		assertEquals(View.GONE, rv.getChildAt(4).findViewById(R.id.tv_promo_holder_c).getVisibility());

		// Not signed in to WeChat (no WeChat on the device): no checkout.
		click(activity.findViewById(R.id.tv_promo_checkout));
		// Without a sign-in answer, checkout stops at this toast.
		assertToast("WeChat is not installed");

		// WeChat's sign-in answer (the test stands in for WeChat) pays the balance out.
		EventBus.getDefault().post(new WXAuthEvent(true, "wx-code", "3"));
		// A successful sign-in event pays out the balance, taking 25.50 to 0.00.
		assertToast("Checkout done");
		assertEquals("Balance 0.00", text(root, R.id.tv_promo_balance));
		click(activity.findViewById(R.id.tv_promo_checkout));
		// At a balance of 0.00, below the minimum of 10, checkout is refused.
		assertToast("Checkout needs a balance of at least 10");
		// A refused sign-in is no checkout.
		EventBus.getDefault().post(new WXAuthEvent(false, null, "3"));
		// A refused sign-in ends in the failure toast.
		assertToast("Checkout failed");
	}

	@Test
	public void canvasserShowsTheQrOnlyForStatusOne() throws Exception {
		login();
		CanvasserInfo info = new CanvasserInfo();
		info.status = 1;
		info.qrParam = "qr501";
		PersonalPageActivity activity = page(intent(PersonalPageActivity.PAGE_CANVASSER).putExtra(PersonalPageActivity.KEY_DATA, info));
		// Status 1 shows the success group, the shop name and a QR image.
		assertTrue(PortalTestSupport.runUntil(() -> activity.findViewById(R.id.group_canvasser_success).getVisibility() == View.VISIBLE));
		assertEquals("Reader's shop", text(activity.getWindow().getDecorView(), R.id.tv_canvasser_d_name));
		assertNotNull(((ImageView) activity.findViewById(R.id.iv_canvasser_qr)).getDrawable());

		info.status = 2;
		PersonalPageActivity pending = page(intent(PersonalPageActivity.PAGE_CANVASSER).putExtra(PersonalPageActivity.KEY_DATA, info));
		// Nothing changes on screen for status 2, so the test waits a fixed 3 s and ignores
		// runUntil's result.
		final long settled = System.currentTimeMillis() + 3000;
		PortalTestSupport.runUntil(() -> System.currentTimeMillis() >= settled);
		assertEquals(View.GONE, pending.findViewById(R.id.group_canvasser_success).getVisibility());
		assertEquals("Your canvasser application is being reviewed", text(pending.getWindow().getDecorView(), R.id.tv_err_canvasser));
	}

	@Test
	public void goodsPayOffersWholePartAndLessonsWithPaidLessonsShownAndPaymentGated() throws Exception {
		Book book = new Book();
		book.id = 301;
		book.name = "Piano Course";
		book.priceInfo = new PriceInfo();
		// The discount 0.5 gives 300 × 0.5 = 150.0 for the whole book and 2 × 0.5 = 1.0 for one
		// lesson, the two prices asserted below.
		book.priceInfo.price = 2;
		book.priceInfo.wholePrice = 300;
		book.priceInfo.discount = 0.5;
		book.paidLessonIds.add("1");
		ArrayList<Lesson> lessons = new ArrayList<>();
		// 250 lessons, only lesson 1 marked purchased; KEY_LESSON is lessons.get(1), that is
		// Lesson 2.
		for (int i = 1; i <= 250; i++) {
			Lesson lesson = new Lesson();
			lesson.id = i;
			lesson.name = "Lesson " + i;
			lesson.type = Lesson.TYPE_AUDIO;
			lesson.purchased = i == 1;
			lessons.add(lesson);
		}
		PersonalPageActivity activity = page(intent(PersonalPageActivity.PAGE_GOODS_PAY).putExtra(PersonalPageActivity.KEY_DATA, book)
				.putExtra(PersonalPageActivity.KEY_LESSON_LIST, lessons).putExtra(PersonalPageActivity.KEY_LESSON, lessons.get(1)));
		RecyclerView rv = activity.findViewById(R.id.rv_goods_pay);
		// Three options: whole book, this part, and a pick of lessons.
		assertTrue(PortalTestSupport.runUntil(() -> rv.getChildCount() == 3));
		assertEquals("150.0 CNY", text(rv.getChildAt(0), R.id.tv_goods_pay_item_price));
		assertEquals("1.0 CNY", text(rv.getChildAt(1), R.id.tv_goods_pay_item_price));
		assertEquals("Buy the whole book（Piano Course）", text(activity.getWindow().getDecorView(), R.id.tv_goods_pay_title));
		click(rv.getChildAt(1));
		// Choosing the part option retitles the page with the lesson from KEY_LESSON.
		assertEquals("Buy this part（Lesson 2）", text(activity.getWindow().getDecorView(), R.id.tv_goods_pay_title));
		// The pay gate: a guest logs in first.
		click(activity.findViewById(R.id.tv_goods_pay_btn));
		assertNotNull(activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
		// Closes the dialog so the next taps reach the page.
		activity.closeLoginPage();

		click(rv.getChildAt(2));
		// The lesson picker is a child of the page's first fragment, under the tag
		// FRAG_LESSON_SELECT.
		LessonSelectFragment select = (LessonSelectFragment) activity.fragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("FRAG_LESSON_SELECT");
		View view = select.getView();
		assertEquals("1~100", text(view, R.id.tv_lesson_select_filter));
		// At 100 lessons per range, 250 lessons give three filter ranges, the first being 1~100.
		assertEquals(3, ((RecyclerView) view.findViewById(R.id.rv_lesson_select_filter)).getAdapter().getItemCount());
		RecyclerView list = view.findViewById(R.id.rv_lesson_select);
		// Lesson 1 counts as paid because its id is in the book's paidLessonIds.
		assertTrue(lessons.get(0).paid);
		click(view.findViewById(R.id.tv_lesson_select_filter_select_all));
		// The paid lesson is left out: 249 lessons at the discounted 1.00 each.
		assertEquals("249 selected", text(view, R.id.tv_lesson_select_selected_count));
		// 249 unpaid lessons at 1.00 each make 249.00.
		assertEquals("249.00 CNY", text(view, R.id.tv_lesson_select_real_price));
		// The list shows only the current range's 100 lessons, even though all 249 are selected.
		assertEquals(100, list.getAdapter().getItemCount());
		click(view.findViewById(R.id.btn_lesson_select_right));
		assertTrue(select.isRemoving() || select.getView() == null);
		// Confirming as a guest closes the picker and asks for a login again.
		assertNotNull(activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
	}
}
