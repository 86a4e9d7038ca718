/*
 * Two Robolectric tests. The first builds the service page with a URL, id and type against a local
 * portal server. It checks the URL the web view loads, the single get_service broadcast, that
 * refresh does not ask again, and the quit broadcast on close; without an id the page finishes at
 * once. The second builds the Weibo share screen with a cached cover and checks the intent it
 * sends. It also checks that the token from onComplete is kept for the next share and that a share
 * without a cover sends nothing.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.tools.AccessTokenKeeper;
import com.bravano.vvportal.tools.BroadcastTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The service page and the Weibo share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareServiceTest {

	@Test
	public void servicePageLoadsForTheMemberAsksTheServiceOnceAndSaysWhenItCloses() throws Exception {
		PortalServer server = PortalTestSupport.startServer();
		try {
			// Each broadcast is recorded as action:key_worker_data, so a broadcast without data
			// shows as ":null".
			final List<String> heard = new ArrayList<>();
			IntentFilter filter = new IntentFilter("get_service_success");
			filter.addAction("get_service_fail");
			filter.addAction("quit_service_activity");
			BroadcastTool.registerLocalReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					heard.add(intent.getAction() + ":" + intent.getStringExtra("key_worker_data"));
				}
			}, filter);
			// A member id of 42 makes the page add userId to its URL.
			MyApplication.instance.member = new Member();
			MyApplication.instance.member.id = 42;
			Intent intent = new Intent(MyApplication.instance, ServiceWebActivity.class)
					.putExtra("bundle_key_service_url", server.baseUrl() + "/service")
					.putExtra("bundle_key_service_id", 7).putExtra("bundle_key_service_type", 1);
			ActivityController<ServiceWebActivity> page = Robolectric.buildActivity(ServiceWebActivity.class, intent).setup();
			WebView web = page.get().findViewById(R.id.web_view_service);
			// The loaded URL carries serviceId and userId but not the service type.
			assertEquals(server.baseUrl() + "/service?serviceId=7&userId=42", shadowOf(web).getLastLoadedUrl());
			assertTrue(PortalTestSupport.runUntil(() -> !heard.isEmpty()));
			// "Reading help" comes from the service the server holds for id 7.
			assertTrue(heard.get(0).startsWith("get_service_success:") && heard.get(0).contains("Reading help"));

			page.get().findViewById(R.id.btn_service_refresh).performClick();
			// About a second of looper and real time passes; still one broadcast means refresh did
			// not ask for the service again.
			for (int i = 0; i < 10; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			assertEquals(1, heard.size());
			page.get().findViewById(R.id.btn_service_return).performClick();
			assertTrue(page.get().isFinishing());
			page.pause().stop().destroy();
			// The quit broadcast is delivered once the looper idles after destroy, as the second
			// entry.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("quit_service_activity:null", heard.get(1));

			// Without a service id there is nothing to show.
			intent.removeExtra("bundle_key_service_id");
			// The same intent without bundle_key_service_id finishes the page during setup.
			assertTrue(Robolectric.buildActivity(ServiceWebActivity.class, intent).setup().get().isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void shareSendsTheIntroWithTheCoverToWeiboAndKeepsTheSignIn() {
		MyApplication app = MyApplication.instance;
		// The expected message at the Weibo check is the intro and this value joined with exactly
		// one space.
		app.appInfo.shareUrl = " http://127.0.0.1:8808/share";
		String cover = "http://127.0.0.1:9/cover.png";
		// ShareWorker.getThumbBitmap reads the memory cache before any fetch. There a 300x200
		// image scales by min(1, 150/300) = 0.5 to 150x100.
		app.mMemoryCache.put(cover, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		Intent intent = new Intent(app, ShareActivity.class).putExtra("intro", "A fine book").putExtra("cover", cover);
		ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, intent).setup();

		Intent toWeibo = shadowOf(share.get()).getNextStartedActivity();
		assertEquals("com.sina.weibo", toWeibo.getPackage());
		assertEquals("A fine book http://127.0.0.1:8808/share", toWeibo.getStringExtra("_weibo_message_text"));
		assertNotNull(toWeibo.getByteArrayExtra("_weibo_message_image"));
		// Before any sign-in, the token sent is empty.
		assertEquals("", toWeibo.getStringExtra("_weibo_token"));

		Bundle signIn = new Bundle();
		signIn.putString("access_token", "t0k");
		signIn.putString("expires_in", "3600");
		// The sign-in bundle from onComplete is stored through AccessTokenKeeper, where it can be
		// read back.
		share.get().onComplete(signIn);
		assertEquals("t0k", AccessTokenKeeper.readAccessToken(app).getToken());
		// A Weibo reply with error code 0 ends the share screen.
		share.newIntent(new Intent().putExtra("_weibo_resp_errcode", 0));
		assertTrue(share.get().isFinishing());

		// The next share carries the kept token; one without a cover is not sent.
		ActivityController<ShareActivity> again = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		// A new share reads the token kept by the earlier sign-in.
		assertEquals("t0k", shadowOf(again.get()).getNextStartedActivity().getStringExtra("_weibo_token"));
		intent.removeExtra("cover");
		ActivityController<ShareActivity> none = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		// Without a cover, no intent is sent and the screen finishes.
		assertNull(shadowOf(none.get()).getNextStartedActivity());
		assertTrue(none.get().isFinishing());
	}
}
