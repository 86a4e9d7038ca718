package com.bravano.vvportal.microlib.model;

/** A keyword searched in a library by a member (userId -1: the common history). */
public class SearchHistoryRecord {

	public int id;
	public String keyword;
	public int count;
	public long time;
	public int bookId;
	public int bookCid;
	public int userId;
	public int type;

	public SearchHistoryRecord(int id, String keyword, int count, long time, int bookId, int bookCid, int userId, int type) {
		this.id = id;
		this.keyword = keyword;
		this.count = count;
		this.time = time;
		this.bookId = bookId;
		this.bookCid = bookCid;
		this.userId = userId;
		this.type = type;
	}
}
