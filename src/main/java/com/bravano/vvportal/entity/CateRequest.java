package com.bravano.vvportal.entity;

import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.microlib.model.MicroLibComponent;

import java.io.Serializable;
import java.util.List;

/**
 * A block of a library page (or an origin of the library's book): where its images lie, its
 * search components, categories, items and look.
 */
public class CateRequest implements Serializable {

	public int id;
	public int companyId;
	public String identifier;
	public String companyIdentifier;
	public String imageDomain;
	public String imageHost;
	public int type;
	/** The block's title (a channel's name). */
	public String title;
	public List<BookSource> sources;
	public PageExtend pageExtend;
	public List<MicroLibComponent> components;
	/** The category root of the block (null: no categories). */
	public Data cateInfo;
	public Data data;
	public SearchParam searchParam;
	public Detail detail;
	public List<BookItem> items;

	public static class Data implements Serializable {
		public int id;
	}

	public static class Detail implements Serializable {
		public int themeColor;
	}
}
