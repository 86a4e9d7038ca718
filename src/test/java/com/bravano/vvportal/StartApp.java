package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the portal stand-in, then the launcher under Robolectric, followed to
 * the main screen. Each screen's visible texts are printed and its picture written to
 * target/screens/. Not part of the test run; started by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PortalServer server = PortalTestSupport.startServer();
		PortalTestSupport.prepareDevice();
		System.out.println("portal stand-in at " + server.baseUrl());
		try {
			final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			show(welcome, 1);
			boolean moved = PortalTestSupport.runUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
			if (moved) {
				Intent next = shadowOf(welcome).getNextStartedActivity();
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				Activity main = Robolectric.buildActivity(cls, next).setup().get();
				final long until = System.currentTimeMillis() + 3000;
				PortalTestSupport.runUntil(() -> System.currentTimeMillis() > until);
				show(main, 2);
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
