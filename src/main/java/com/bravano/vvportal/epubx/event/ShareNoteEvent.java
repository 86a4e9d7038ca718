package com.bravano.vvportal.epubx.event;

/** Open the share panel of a note. */
public class ShareNoteEvent {
	private String title;
	private String content;

	public ShareNoteEvent(String title,String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}
