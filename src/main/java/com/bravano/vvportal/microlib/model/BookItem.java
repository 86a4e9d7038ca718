package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/**
 * An item of the micro library as listed (category lists, search results, favourites, browse
 * history): its ids, title and description; search matches and extra values when the list has them.
 */
public class BookItem implements Serializable {

	public int id;
	public int groupId;
	public int libId;
	public String name;
	public String title;
	public String customTitle;
	public String desc;
	public String customDesc;
	public String description;
	/** 1: a favourite of the member. */
	public int favorite;
	public int favStatus;
	public Option searchOption;
	public Snippet searchResult;
	public DescStyle descStyle;
	public Snippet extraInfo;

	public static class Option implements Serializable {
		public boolean enabled;

		public boolean isEnabled() {
			return enabled;
		}
	}

	/** Text parts (matches or values) and the text they make. */
	public static class Snippet implements Serializable {
		public List<String> matches;
		public List<String> values;
		public CharSequence text;
	}

	/** 0 hidden, 1 below the title, 2 inline after it. */
	public static class DescStyle implements Serializable {
		public int style;

		public boolean isVisible() {
			return style != 0;
		}

		public boolean isInline() {
			return style == 2;
		}
	}
}
