package com.bravano.vvportal.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.bravano.vvportal.worker.uiworker.PersonalWorker;

/**
 * What the browser page asks of the rest of the app: the service request of the page's service,
 * and handing an address the page can't show to another app.
 */
public class BrowserLauncher {

	/** Asks the portal for the service's info (the answer is broadcast, see PersonalWorker). */
	public static void sendServiceRequest(int serviceId, int serviceType) {
		PersonalWorker.getServiceInfo(serviceId, serviceType);
	}

	/** Starts the intent; false when no app on the device takes it. */
	public static boolean startActivitySafely(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
