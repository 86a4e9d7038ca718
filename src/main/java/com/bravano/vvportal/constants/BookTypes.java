package com.bravano.vvportal.constants;

/**
 * Kinds of purchase: a book (type 1, as the portal counts a bought book) or a membership (type 3),
 * which opens every book.
 */
public class BookTypes {

	public static final int PURCHASE_BOOK = 1;
	public static final int PURCHASE_MEMBER = 3;

	public static boolean isBookPurchase(int type) {
		return type == PURCHASE_BOOK;
	}

	public static boolean isMemberPurchase(int type) {
		return type == PURCHASE_MEMBER;
	}

	/** A book's type: 0 PDF, 1 EPUB. */
	public static boolean isEpub(int type) {
		return type == 1;
	}

	/** A micro library (book type 11). */
	public static boolean isMicroLib(int type) {
		return type == 11;
	}
}
