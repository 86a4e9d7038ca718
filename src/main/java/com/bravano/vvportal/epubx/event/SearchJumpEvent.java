package com.bravano.vvportal.epubx.event;

/** Open the search hit text (its href) of page. */
public class SearchJumpEvent {
	private int page;
	private String text;

	public SearchJumpEvent(int page,String text) {
		this.page = page;
		this.text = text;
	}

	public int getPage() {
		return page;
	}

	public String getText() {
		return text;
	}
}
