package com.bravano.vvportal.epubx.event;

/** Open a link of a page. */
public class ShowWebPageEvent {
	private String url;

	public ShowWebPageEvent(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
