package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

/**
 * What a channel row of the bookshelf or store asks its page for: a login, a payment (itemType 1
 * a book, 2 a whole series), or a book's detail page.
 */
public interface BookSetChannelClickListener {

	void onClickToLogin();

	void onClickToPay(int id, int itemType, int bookType, String name, String companyIdentifier,
					  String identifier, int companyId, String cover);

	void onClickBookDetail(Book book);
}
