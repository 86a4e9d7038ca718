package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/** An item with its detail: title, intro (when the item's setting shows it) and HTML content. */
public class MicroLibItem extends BookItem {

	public Setting setting;
	public Intro intro;
	public MicroLibItemContent content;

	/** The item as a detail to load: the listed item's ids and texts; its detail comes later. */
	public static MicroLibItem of(BookItem listed) {
		if (listed instanceof MicroLibItem) return (MicroLibItem) listed;
		MicroLibItem item = new MicroLibItem();
		item.id = listed.id;
		item.groupId = listed.groupId;
		item.libId = listed.libId;
		item.name = listed.name;
		item.title = listed.title;
		item.desc = listed.desc;
		item.description = listed.description;
		item.favorite = listed.favorite;
		item.favStatus = listed.favStatus;
		return item;
	}

	public MicroLibItemContent getContent() {
		return content;
	}

	public static class Setting implements Serializable {
		public boolean introEnabled;

		public boolean isIntroEnabled() {
			return introEnabled;
		}
	}

	public static class Intro implements Serializable {
		public List<String> parts;
		public CharSequence text;
	}
}
