package com.bravano.vvportal.viewer;

/** A book was paid for from a viewer. */
public class ViewerPayEvent {

	public int bookType;
	public int bookId;

	public ViewerPayEvent(int bookType, int bookId) {
		this.bookType = bookType;
		this.bookId = bookId;
	}
}
