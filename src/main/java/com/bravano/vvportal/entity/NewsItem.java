package com.bravano.vvportal.entity;

import java.io.Serializable;

/** An article of a library page. */
public class NewsItem implements Serializable {

	public int id;
	public String title;
}
