package com.bravano.vvportal.epubx.event;

/** Show or hide the computing overlay of page. */
public class ProgressDialogEvent {
	private int page;
	private boolean show;

	public ProgressDialogEvent(int page,boolean show) {
		this.page = page;
		this.show = show;
	}

	public int getPage() {
		return page;
	}

	public boolean isShow() {
		return show;
	}
}
