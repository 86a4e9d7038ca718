package com.bravano.vvportal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.bravano.vvportal.server.PortalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test set-up: the portal stand-in on a free local port, the app pointed at it, a device with storage. */
public final class PortalTestSupport {

	private PortalTestSupport() {
	}

	public static PortalServer startServer() throws Exception {
		PortalServer server = PortalServer.start(0, new File("stubs/server/data"));
		pointAppAt(server.baseUrl());
		return server;
	}

	public static void pointAppAt(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("vvp_prefs", Context.MODE_PRIVATE)
				.edit().putString("server_url", url).commit();
	}

	public static void prepareDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the main looper, in steps of 100 ms of its clock, until done holds or 20 s of real time pass. */
	public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
