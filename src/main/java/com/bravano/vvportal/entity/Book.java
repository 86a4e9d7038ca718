package com.bravano.vvportal.entity;

/**
 * A book as the shelf, the store and the viewers see it.
 */
public class Book extends Goods {

	public int companyId;

	public String companyIdentifier;

	public String identifier;

	public String name;

	public String intro;

	public String author;

	public String cover;

	//0 pdf 1 epub
	public int type;

	//2 需登录 3 需购买
	public int charge;

	//2 已购买
	public int payed;

	public int trialPage;

	public int lastPageNo;

	//下载状态
	public int dStatus;

	//price now, and before the discount (0: none)
	public double price;

	public double oriPrice;

	public boolean isFree;

	//ids of the lessons (of a course book) anyone may play
	public java.util.List<String> freeLessonIds = new java.util.ArrayList<>();

	//a course book's prices, and the ids of the lessons the member has paid for
	public PriceInfo priceInfo;

	public java.util.List<String> paidLessonIds = new java.util.ArrayList<>();

	//the book's own subtitle: a file's address or the text
	public String subtitleUrl;

	public String subtitleText;

	/** A book of the member's own (uploaded or given to them), as the portal marks it. */
	public boolean personal;

	/** How the book's media play (course player): null for lessons. */
	public com.bravano.vvportal.multimedia.model.MediaConfig mediaConfig;
}
