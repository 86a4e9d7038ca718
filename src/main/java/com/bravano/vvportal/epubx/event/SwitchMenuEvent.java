package com.bravano.vvportal.epubx.event;

/** The selection menu of a page switched to item itemId for the text start..end of page. */
public class SwitchMenuEvent {
	public interface Handler {
		void onMenuItemSwitched(int itemId, int page, int start, int end, String text);
	}

	private final Handler handler;
	private final int itemId, page, start, end;
	private final String text;

	public SwitchMenuEvent(Handler handler, int itemId, int page, int start, int end, String text) {
		this.handler = handler;
		this.itemId = itemId;
		this.page = page;
		this.start = start;
		this.end = end;
		this.text = text;
	}

	public Handler getHandler() { return handler; }
	public int getItemId() { return itemId; }
	public int getPage() { return page; }
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public String getText() { return text; }
}
