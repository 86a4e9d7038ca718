/*
 * Saves the four fields of a Weibo OAuth2 token under fixed keys and reads them back into a new
 * token, so both methods must keep the same key names and value types.
 */
package com.bravano.vvportal.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in's access token in the app's preferences "com_weibo_sdk_android".
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A missing context or token writes nothing, so any earlier token stays stored.
		if (context == null || token == null) return;
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a read right after already sees the new values.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putString("refresh_token", token.getRefreshToken())
				.putLong("expires_in", token.getExpiresTime())
				.apply();
	}

	/** The stored token; with none stored, an empty one (not valid). */
	public static Oauth2AccessToken readAccessToken(Context context) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		// Without a context, the freshly made, unset token comes back as is.
		if (context == null) return token;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		token.setUid(prefs.getString("uid", ""));
		token.setToken(prefs.getString("access_token", ""));
		token.setRefreshToken(prefs.getString("refresh_token", ""));
		// With nothing stored, the expiry time is 0.
		token.setExpiresTime(prefs.getLong("expires_in", 0));
		return token;
	}
}
