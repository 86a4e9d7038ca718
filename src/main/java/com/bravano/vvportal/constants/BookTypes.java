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

	/** A detail page's item (its source type): 1 a book, 2 a series, as the collection counts them. */
	public static boolean isSeriesType(int sourceType) {
		return sourceType == 2;
	}

	/** How a series is sold (its book type): 0 free, 1 its books bought with it, 3 a course sold whole. */
	public static boolean isPurchaseType(int bookType) {
		return bookType == 1 || isCourseType(bookType);
	}

	/** A course (book type 3). */
	public static boolean isCourseType(int bookType) {
		return bookType == 3;
	}

	/** A micro library (book type 11). */
	public static boolean isMicroLib(int type) {
		return type == 11;
	}
}
