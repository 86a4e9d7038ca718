package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravano.vvportal.activity.WelcomeActivity;
import com.bravano.vvportal.server.PortalServer;
import com.bravano.vvportal.server.UploadApi;
import com.bravano.vvportal.statistic.StatisticIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the portal stand-in, then the launcher under Robolectric, followed to
 * the main screen, and a tap on the first book's cover to its viewer. Each screen's visible texts are printed and its picture written to
 * target/screens/. Not part of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PortalServer server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		// on wifi, where book downloads start without asking
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		System.out.println("portal stand-in at " + server.baseUrl());
		try {
			final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			show(welcome, 1);
			boolean moved = PortalTestSupport.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
			if (moved) {
				Activity main = follow(welcome, 2);
				// A tap on the first book's cover: its loading screen, then its viewer.
				View cover = main.getWindow().getDecorView().findViewById(R.id.iv_big_cover);
				if (cover != null && cover.performClick()) {
					Activity loading = follow(main, 3);
					if (PortalTestSupport.runUntil(() -> shadowOf(loading).peekNextStartedActivity() != null)) follow(loading, 4);
				}
			}
			// Robolectric only records the services the screens start: the statistics service runs here.
			for (Intent i; (i = shadowOf(welcome.getApplication()).getNextStartedService()) != null; ) {
				if (StatisticIntentService.class.getName().equals(i.getComponent().getClassName()))
					Robolectric.buildIntentService(StatisticIntentService.class, i).create().startCommand(0, 1);
			}
			PortalTestSupport.runUntil(() -> !UploadApi.received(server).isEmpty());
			System.out.println("statistics uploads the stand-in received: " + UploadApi.received(server).size());
		} finally {
			server.stop();
		}
	}

	/** Starts the screen that the activity started last, lets it work for three seconds and shows it. */
	private static Activity follow(Activity from, int n) throws Exception {
		Intent next = null;
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) next = i;
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(cls, next).setup().get();
		final long until = System.currentTimeMillis() + 3000;
		PortalTestSupport.runUntil(() -> System.currentTimeMillis() > until);
		show(screen, n);
		return screen;
	}

	private static void show(Activity activity, int n) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<>();
		collectTexts(root, texts);
		System.out.println("== screen " + n + ": " + activity.getClass().getSimpleName());
		for (String t : texts) System.out.println("   " + t);
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   picture: " + png.getPath());
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}
}
