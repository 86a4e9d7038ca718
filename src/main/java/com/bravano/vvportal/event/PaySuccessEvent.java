package com.bravano.vvportal.event;

/** A book was paid for. */
public class PaySuccessEvent {

	public int bookType;
	public int bookId;
	/** A recharge order that was paid (no book). */
	public com.bravano.vvportal.entity.PayItem payItem;

	public PaySuccessEvent(int bookType, int bookId) {
		this.bookType = bookType;
		this.bookId = bookId;
	}

	public PaySuccessEvent(com.bravano.vvportal.entity.PayItem payItem) {
		this.payItem = payItem;
	}
}
