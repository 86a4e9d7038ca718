package com.bravano.vvportal.logic.course;

import com.bravano.vvportal.entity.Book;

/**
 * Whether the member owns a book.
 */
public class PurchaseChecker {

	/** payed 2 means bought. */
	public static boolean isPurchased(Book book) {
		return book != null && book.payed == 2;
	}
}
