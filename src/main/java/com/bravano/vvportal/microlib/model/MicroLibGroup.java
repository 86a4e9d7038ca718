package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/** A group of items: title, intro, cover, the intro page (JSON, field "value") and its items. */
public class MicroLibGroup implements Serializable {

	public int id;
	public String code;
	public String title;
	public String intro;
	public String coverPath;
	public String introJson;
	public List<BookItem> items;
}
