package com.bravano.vvportal.entity;

import java.util.ArrayList;

/**
 * A row of series on a book-set page.
 */
public class Channel {

	public String name;

	public int type;

	public boolean showInClient;

	public int pageLineCount;

	public ArrayList<Series> seriesList = new ArrayList<>();
}
