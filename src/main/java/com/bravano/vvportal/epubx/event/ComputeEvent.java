package com.bravano.vvportal.epubx.event;

/** The background page computation counted pageCount pages. */
public class ComputeEvent {
	private int pageCount;

	public ComputeEvent(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}
}
