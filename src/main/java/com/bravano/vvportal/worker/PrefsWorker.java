/*
 * Reads and writes named values in one private SharedPreferences file, "vvp_prefs", which every
 * accessor reaches through prefs(). Writes use apply(), so a read right after a put already sees
 * the new value, while the disk write happens later. When a key is unset, strings read null,
 * booleans false and numbers 0; the exception is the server address, which falls back to the app's
 * string resource. The member is kept as five separate keys and is rebuilt only when member_id
 * exists.
 */
package com.bravano.vvportal.worker;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Member;

/**
 * The app's stored settings (SharedPreferences "vvp_prefs").
 */
public class PrefsWorker {

	/**
	 * Needs MyApplication.instance to be set before any setting is read or written.
	 */
	private static SharedPreferences prefs() {
		return MyApplication.instance.getSharedPreferences("vvp_prefs", Context.MODE_PRIVATE);
	}

	private static String getString(String key) {
		return prefs().getString(key, null);
	}

	/**
	 * Putting null removes the key, so the matching getter reads null again.
	 */
	private static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static String getMarketFlag() {
		return getString("market_flag");
	}

	public static void putMarketFlag(String flag) {
		putString("market_flag", flag);
	}

	public static String getCurVersionName() {
		return getString("cur_version_name");
	}

	public static void putCurVersionName(String name) {
		putString("cur_version_name", name);
	}

	public static String getOldVersionName() {
		return getString("old_version_name");
	}

	public static void putOldVersionName(String name) {
		putString("old_version_name", name);
	}

	public static String getLastSrcVersion() {
		return getString("last_src_version");
	}

	public static void putLastSrcVersion(String version) {
		putString("last_src_version", version);
	}

	public static boolean getIsRequestSSL() {
		return prefs().getBoolean("request_ssl", false);
	}

	/** The portal server's address: the stored one, else the app's setting. */
	public static String getServerUrl() {
		// A stored server_url takes precedence; the resource is only the fallback when none is
		// stored.
		return prefs().getString("server_url", MyApplication.instance.getString(R.string.portal_server_url));
	}

	/** Where the zipped event statistics go: the portal server's upload address. */
	public static String getStatisticUploadUrl() {
		// This is plain concatenation, so a server address ending in "/" would give
		// "//upload/statistic".
		return getServerUrl() + "/upload/statistic";
	}

	/** Where the zipped crash logs go: the portal server's upload address. */
	public static String getCrashLogUploadUrl() {
		return getServerUrl() + "/upload/crashlog";
	}

	/**
	 * 0 means no server time has been stored yet.
	 */
	public static long getServerTime() {
		return prefs().getLong("server_time", 0);
	}

	public static void putServerTime(long time) {
		prefs().edit().putLong("server_time", time).apply();
	}

	public static boolean getIsNotVersion2_2() {
		return prefs().getBoolean("is_not_version_2_2", false);
	}

	public static void putIsNotVersion2_2(boolean value) {
		prefs().edit().putBoolean("is_not_version_2_2", value).apply();
	}

	public static boolean isOldDatabaseDelete() {
		return prefs().getBoolean("old_database_deleted", false);
	}

	/**
	 * This flag is only ever set to true here; nothing in this class clears it.
	 */
	public static void oldDatabaseDeleted() {
		prefs().edit().putBoolean("old_database_deleted", true).apply();
	}

	public static int getPackagePage() {
		return prefs().getInt("package_page", 0);
	}

	public static void setPackagePage(int page) {
		prefs().edit().putInt("package_page", page).apply();
	}

	public static long getStatisticSendTime() {
		return prefs().getLong("statistic_send_time", 0);
	}

	/**
	 * This value and the send count are stored separately, each reading 0 until first written.
	 */
	public static void putStatisticSendTime(long time) {
		prefs().edit().putLong("statistic_send_time", time).apply();
	}

	public static int getStatisticSendCount() {
		return prefs().getInt("statistic_send_count", 0);
	}

	public static void putStatisticSendCount(int count) {
		prefs().edit().putInt("statistic_send_count", count).apply();
	}

	public static String getDeviceToken() {
		return getString("device_token");
	}

	public static String getAppToken() {
		return getString("app_token");
	}

	/**
	 * Both tokens are written in one edit, so they are stored together.
	 */
	public static void putTokens(String deviceToken, String appToken) {
		prefs().edit().putString("device_token", deviceToken).putString("app_token", appToken).apply();
	}

	/** The member stored at the last start or login, or null. */
	public static Member getMember() {
		SharedPreferences p = prefs();
		// Only member_id decides whether a member exists; other missing keys read as 0 or null.
		if (!p.contains("member_id")) return null;
		Member member = new Member();
		member.id = p.getInt("member_id", 0);
		member.type = p.getInt("member_type", 0);
		member.account = p.getString("member_account", null);
		member.loginToken = p.getString("member_login_token", null);
		member.nickName = p.getString("member_nick_name", null);
		return member;
	}

	/**
	 * member must not be null. All five keys go in one apply, and a null string removes its key,
	 * which getMember then reads back as null.
	 */
	public static void putMember(Member member) {
		prefs().edit().putInt("member_id", member.id).putInt("member_type", member.type)
				.putString("member_account", member.account).putString("member_login_token", member.loginToken)
				.putString("member_nick_name", member.nickName).apply();
	}
}
