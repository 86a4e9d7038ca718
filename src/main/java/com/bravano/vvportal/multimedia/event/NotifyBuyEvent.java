package com.bravano.vvportal.multimedia.event;

/**
 * A purchase went through: of the book bookId, or (by type) a membership.
 */
public class NotifyBuyEvent {

	public final int bookId;
	public final int type;

	public NotifyBuyEvent(int bookId, int type) {
		this.bookId = bookId;
		this.type = type;
	}
}
