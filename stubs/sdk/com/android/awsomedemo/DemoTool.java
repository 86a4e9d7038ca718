/*
 * Stand-in for the native helper library com.android.awsomedemo (JNI; its .so can't be had here).
 * The real socialEIrelia(int[]) decodes the key hidden in the caller's numbers; this stand-in decodes
 * nothing and makes no key: it answers the key that whoever drives the app (a test or the start)
 * put in installedKey, null when none. getSearchData names where a library's search data lies:
 * <searchDataDir>/<libId>/<idf>.db, null while no folder is set.
 */
package com.android.awsomedemo;

import java.io.File;

public class DemoTool {

	public static volatile String installedKey;
	public static volatile File searchDataDir;

	public static String socialEIrelia(int[] hidden) {
		return installedKey;
	}

	public static String getSearchData(int libId, String idf) {
		File dir = searchDataDir;
		return dir == null ? null : new File(new File(dir, String.valueOf(libId)), idf + ".db").getPath();
	}
}
