/*
 * Runs the newer screens of the app under Robolectric with native graphics, against a local portal
 * server. Each test starts a fresh server, prepares the device and starts the app, then builds an
 * activity, acts on it and waits with PortalTestSupport.runUntil for background work to finish.
 * The tests cover the purchase gate of the personal page, the study report page and its script
 * bridge, the ad page's countdown and link, and the QR scanner's results. Shared state sits on
 * MyApplication.instance (member, adLinkDialog) and on static fields such as
 * AppBaseActivity.adShowing and QRCodeView.seenText.
 */
package com.bravano.vvportal.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravano.vvportal.AppBaseActivity;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.QRCodeActivity;
import com.bravano.vvportal.entity.AdInfo;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.fragment.dialog.AppAdActivity;
import com.bravano.vvportal.personal.PersonalPageActivity;
import com.bravano.vvportal.personal.ReportFragment;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.worker.uiworker.LoginWorker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/** The newer generation's screens on the base classes: account pages, ad page, scanner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoundationTest {

	/**
	 * Started before and stopped after every test; the report test also reads its baseUrl and
	 * dataDir.
	 */
	private PortalServer server;

	@Before
	public void start() throws Exception {
		server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		PortalTestSupport.startApp();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * setup() runs create, start and resume, so the page comes back resumed and showing the page
	 * chosen by the KEY_PAGE extra.
	 */
	private static PersonalPageActivity page(int which) {
		Intent intent = new Intent(MyApplication.instance, PersonalPageActivity.class).putExtra(PersonalPageActivity.KEY_PAGE, which);
		return Robolectric.buildActivity(PersonalPageActivity.class, intent).setup().get();
	}

	@Test
	public void payGateAsksAGuestToLogInFirstAndAMemberGetsThePayDialog() throws Exception {
		PersonalPageActivity activity = page(PersonalPageActivity.PAGE_PURCHASE);
		Book book = new Book();
		book.id = 101;
		book.name = "PDF sample";
		// Called as a guest, the gate shows the login dialog and no pay dialog.
		activity.payWholeBook(book, "");
		assertNotNull(activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog"));
		assertNull(activity.getFragmentManager().findFragmentByTag("frag_tag_pay"));

		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
		// Its result is not asserted; it only waits for the login dialog to go before the member
		// tries to pay again.
		PortalTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag("frag_tag_login_dialog") == null);
		activity.payWholeBook(book, "");
		assertTrue(PortalTestSupport.runUntil(() -> activity.getFragmentManager().findFragmentByTag("frag_tag_pay") != null));
	}

	@Test
	public void studyReportLoadsTheMembersPageAndItsScriptClosesIt() throws Exception {
		LoginWorker.login(null, "reader", "secret1");
		assertTrue(PortalTestSupport.runUntil(() -> MyApplication.instance.member.type == 1));
		PersonalPageActivity activity = page(PersonalPageActivity.PAGE_REPORT);
		// The report fragment is placed in android.R.id.content, and the web view is added to its
		// container later, so both are waited for.
		assertTrue(PortalTestSupport.runUntil(() -> activity.fragmentManager().findFragmentById(android.R.id.content) instanceof ReportFragment));
		PortalTestSupport.runUntil(() -> ((android.view.ViewGroup) activity.findViewById(R.id.container_webview_report)).getChildCount() > 0);
		WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.container_webview_report)).getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// userId 501 is the member id of the "reader" account; MicroLibTest looks up that member's
		// favourites with the same id.
		assertEquals(server.baseUrl() + "/files/report/study_report.html?userId=501", url);
		// Reading the served file shows that the page itself calls the bridge's closeWebPage.
		String html = new String(java.nio.file.Files.readAllBytes(new File(server.dataDir(), "files/report/study_report.html").toPath()), "UTF-8");
		assertTrue(html.contains("CourseWebInterface.closeWebPage()"));

		// The bridge is reached by reflection; setAccessible lets the call through even if the
		// bridge's class is not public.
		Object js = shadowOf(webView).getJavascriptInterface("CourseWebInterface");
		Method close = js.getClass().getMethod("closeWebPage");
		close.setAccessible(true);
		close.invoke(js);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adPageCountsDownOpensItsLinkLaterAndClosesOnAFailedImage() throws Exception {
		// A real 40 by 60 PNG on disk makes the image load succeed, so the countdown starts.
		File bg = File.createTempFile("adbg", ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(bg)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AdInfo ad = new AdInfo();
		ad.bgUrl = Uri.fromFile(bg).toString();
		// With a showTime of 3 the countdown ends on "Skip 0" and then closes the page.
		ad.showTime = 3;
		ad.skipState = 1;
		ad.linkState = 1;
		ad.linkUrl = "https://example.com/ad";
		AppBaseActivity.showAd(MyApplication.instance, ad);
		assertTrue(AppBaseActivity.adShowing);
		// showAd starts AppAdActivity through the application context, so the test builds the
		// activity from the intent that was started.
		Intent intent = shadowOf(MyApplication.instance).getNextStartedActivity();
		AppAdActivity activity = Robolectric.buildActivity(AppAdActivity.class, intent).setup().get();
		// While the ad shows, back is ignored and the page stays open.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		// The image shown, the countdown runs to its end (the looper's clock) and closes the page.
		TextView skip = activity.findViewById(R.id.btn_ad_skip);
		assertTrue(PortalTestSupport.runUntil(activity::isFinishing));
		assertEquals(View.VISIBLE, skip.getVisibility());
		assertEquals("Skip 0", skip.getText().toString());
		assertFalse(AppBaseActivity.adShowing);
		// No tap happened before the page closed, so no link waits for the next page.
		assertNull(MyApplication.instance.adLinkDialog);
		// A tap on the ad keeps its link for the next page.
		activity.findViewById(R.id.iv_ad_bg).performClick();
		assertNotNull(MyApplication.instance.adLinkDialog);
		// The next page resumed offers the link.
		PersonalPageActivity next = page(PersonalPageActivity.PAGE_PURCHASE);
		assertNull(MyApplication.instance.adLinkDialog);
		assertNotNull(next.getSupportFragmentManager().findFragmentByTag("frag_tag_ad_link"));

		// A path that cannot load makes the page close without ever showing the skip button.
		ad.bgUrl = "ad/missing.png";
		AppAdActivity failed = Robolectric.buildActivity(AppAdActivity.class,
				new Intent(MyApplication.instance, AppAdActivity.class).putExtra("KEY_DATA", ad)).setup().get();
		assertTrue(PortalTestSupport.runUntil(failed::isFinishing));
		assertEquals(View.GONE, ((View) failed.findViewById(R.id.btn_ad_skip)).getVisibility());
		// A page started without an ad closes at once.
		assertTrue(Robolectric.buildActivity(AppAdActivity.class).setup().get().isFinishing());
	}

	@Test
	public void scannerAnswersWithTheBookshelfsCodesFromCameraOrAlbum() throws Exception {
		// The scanner view reports this text as seen; a link comes back with result code 2 and the
		// text in the "data" extra.
		QRCodeView.seenText = "https://example.com/x";
		QRCodeActivity url = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		assertTrue(PortalTestSupport.runUntil(url::isFinishing));
		assertEquals(2, shadowOf(url).getResultCode());
		assertEquals("https://example.com/x", shadowOf(url).getResultIntent().getStringExtra("data"));

		QRCodeView.cameraAvailable = false;
		// With no camera the scanner finishes at once with result code 3; the flag is set back so
		// later scanners have a camera.
		QRCodeActivity noCamera = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		assertTrue(noCamera.isFinishing());
		assertEquals(3, shadowOf(noCamera).getResultCode());
		QRCodeView.cameraAvailable = true;

		// Nothing in sight: the album picture's code is read instead.
		QRCodeView.seenText = null;
		QRCodeActivity album = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		album.findViewById(R.id.btn_scan_album).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(album).getNextStartedActivityForResult().intent.getAction());
		// The text "CODE-7" is encoded into a 200 by 200 matrix and copied pixel by pixel, black
		// or white, into a PNG that the album path can decode.
		BitMatrix matrix = new QRCodeWriter().encode("CODE-7", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
		File picture = File.createTempFile("qrcode", ".png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			qr.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Request code 1 with RESULT_OK and a file Uri stands for the album's answer; the decoded
		// text comes back with result code 1.
		album.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertTrue(PortalTestSupport.runUntil(album::isFinishing));
		assertEquals(1, shadowOf(album).getResultCode());
		assertEquals("CODE-7", shadowOf(album).getResultIntent().getStringExtra("data"));
	}
}
