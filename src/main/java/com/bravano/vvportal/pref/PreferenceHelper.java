/*
 * Keeps the pay method in a private SharedPreferences file of the application, so it outlives
 * restarts; a method never saved reads as 0.
 */
package com.bravano.vvportal.pref;

import android.content.Context;

import com.bravano.vvportal.MyApplication;

/** Choices the newer screens remember: the last pay method (0 Alipay, 1 WeChat). */
public class PreferenceHelper {

	private static final String PREFS = "vvp_pref_helper";
	private static final String KEY_PAY_METHOD = "key_pay_method";

	public static int getPayMethod() {
		return MyApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_PAY_METHOD, 0);
	}

	public static void savePayMethod(int method) {
		// apply writes to disk in the background, but getPayMethod sees the new value at once.
		MyApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_PAY_METHOD, method).apply();
	}
}
