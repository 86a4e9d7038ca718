package com.bravano.vvportal.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;

/**
 * The player's settings. Play mode 2 repeats the lesson; 1 (the default) plays on in order.
 */
public class SettingsUtil {

	public static final int PLAY_MODE_ORDER = 1;
	public static final int PLAY_MODE_REPEAT = 2;

	private static SharedPreferences prefs() {
		return MyApplication.instance.getSharedPreferences("player_settings", Context.MODE_PRIVATE);
	}

	public static int getPlayMode() {
		return prefs().getInt("play_mode", PLAY_MODE_ORDER);
	}

	/** The repeat toggle of the player screen. */
	public static void setRepeatMode(int mode) {
		prefs().edit().putInt("play_mode", mode).apply();
	}

	/** Whether videos show their subtitles (on by default). */
	public static boolean isSubtitleOn() {
		return prefs().getBoolean("subtitle_on", true);
	}

	public static void setSubtitleOn(boolean on) {
		prefs().edit().putBoolean("subtitle_on", on).apply();
	}
}
