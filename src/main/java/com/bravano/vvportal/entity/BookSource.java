package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The books a book was opened from (a series or a list).
 */
public class BookSource implements Serializable {

	public List<Book> books = new ArrayList<>();
}
