package com.bravano.vvportal.entity;

import java.util.ArrayList;

/**
 * A series (book set) and its books; bookIdStr lists the book ids, comma separated.
 */
public class Series extends Goods {

	public String name;

	public int companyId;

	public String companyIdentifier;

	public String identifier;

	public String cover;

	public String thumb;

	public String bookIdStr;

	public ArrayList<Book> mBooks = new ArrayList<>();

	/** As its detail page has it: what it is (BookTypes.isSeriesType), how it is sold (BookTypes.isPurchaseType) and whether the member bought it. */
	public int sourceType;

	public int bookType;

	public boolean purchased;
}
