package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Book;

/**
 * A book of a store row was tapped.
 */
public interface OnBookItemClickListener {

	void onBookItemClick(Book book);
}
