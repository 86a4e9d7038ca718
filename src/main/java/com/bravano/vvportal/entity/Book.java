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
}
