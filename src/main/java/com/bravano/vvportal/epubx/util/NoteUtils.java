/*
 * Finds every match of a search text in a chapter's content, and gives the current time as
 * "yyyy-MM-dd HH:mm:ss".
 */
package com.bravano.vvportal.epubx.util;

import com.bravano.vvportal.epubx.search.model.SearchItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NoteUtils {

	/** Adds each place of text in a chapter's content (any case) with 20 characters around it. */
	public static void searchPage(ArrayList<SearchItem> list, int page, String chapter, String content, String text) {
		if (text == null || text.isEmpty()) return;
		String lower = content.toLowerCase(Locale.ROOT), key = text.toLowerCase(Locale.ROOT);
		// The next search starts after the whole match, so matches never overlap: "aa" in "aaa" is
		// found once, at 0.
		for (int at = lower.indexOf(key); at >= 0; at = lower.indexOf(key, at + key.length())) {
			// For a 3-character key at 5, the text from 0 to 28 is taken, cut off at the content's
			// ends.
			String around = content.substring(Math.max(0, at - 20), Math.min(content.length(), at + key.length() + 20)).replace('\n', ' ');
			// The key is the match in its own case plus "#" and its offset, for example "Cat#5".
			list.add(new SearchItem(page, chapter, around, content.substring(at, at + key.length()) + "#" + at));
		}
	}

	public static String currentTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
