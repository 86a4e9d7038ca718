/*
 * Robolectric tests of the welcome screen's start. With the test portal server running, it stores
 * a token, member and app info and then forwards to the bookshelf. When the server is unreachable,
 * it toasts the start error. With storage unmounted, only the quit dialog shows.
 */
package com.bravano.vvportal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.PortalTestSupport;
import com.bravano.vvportal.R;
import com.bravano.vvportal.server.PortalServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void tokenMemberAndAppInfoLeadToTheBookshelf() throws Exception {
		PortalServer server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		try {
			ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
			final WelcomeActivity activity = welcome.get();
			// The start finishes asynchronously, so the test polls until a next screen is queued
			// instead of checking right after setup().
			assertTrue(PortalTestSupport.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));

			Intent primary = shadowOf(activity).getNextStartedActivity();
			assertEquals(BookSetActivity.class.getName(), primary.getComponent().getClassName());
			// The start stores its results on the shared application instance, and the returned
			// app info points back at this same server.
			MyApplication app = MyApplication.instance;
			assertNotNull(app.appInfo.appToken);
			assertEquals(2, app.member.type);
			assertEquals("bravano", app.appInfo.companyIdentifier);
			assertEquals(server.baseUrl(), app.appInfo.speedUrl);
			assertTrue(activity.isFinishing());
		} finally {
			// The server is stopped in finally so that a failed assertion leaves no server running
			// into the next test.
			server.stop();
		}
	}

	@Test
	public void unreachableServerShowsTheStartError() throws Exception {
		PortalTestSupport.pointAppAt("http://127.0.0.1:9");
		PortalTestSupport.prepareDevice();
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
		String error = welcome.get().getString(R.string.app_error);
		// The toast is matched against the text of the resource string, read from the activity's
		// own resources.
		assertTrue(PortalTestSupport.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(shadowOf(welcome.get()).peekNextStartedActivity() == null);
		// The pending exit is dropped with the screen.
		welcome.pause().stop().destroy();
	}

	@Test
	public void withoutAnSdCardOnlyTheQuitDialogShows() throws Exception {
		PortalTestSupport.pointAppAt("http://127.0.0.1:9");
		PortalTestSupport.prepareDevice();
		// This is set before setup() so that the storage check during the activity's creation sees
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog_alert"));
		// No token is asked for, so neither the start error nor the primary screen follows.
		String error = activity.getString(R.string.app_error);
		// This runs about three seconds of looper time (30 × 100 ms), with short real sleeps for
		// background work, and checks at each step that the start error never toasts.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			assertFalse(error.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
	}
}
