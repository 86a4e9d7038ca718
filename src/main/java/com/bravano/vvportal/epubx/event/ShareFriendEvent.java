/*
 * Carries a note's content and the target it is shared to; both are set once in the constructor
 * and only read afterwards.
 */
package com.bravano.vvportal.epubx.event;

/** Share a note to a friend. */
public class ShareFriendEvent {
	private String content;
	private String target;

	public ShareFriendEvent(String content,String target) {
		this.content = content;
		this.target = target;
	}

	public String getContent() {
		return content;
	}

	public String getTarget() {
		return target;
	}
}
