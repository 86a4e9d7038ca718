package com.bravano.vvportal.statistic.entity;

/**
 * One study-time record: who (userId) studied what (orgId company, bookId, typeCode book type,
 * typeTitle book name) under which timer and book view (timerId, bv), for how long in seconds
 * (timeLong), from firstAccessTime to lastAccessTime (seconds since the epoch).
 */
public class StatisticRecord {

	public int userId;
	public int orgId;
	public int bookId;
	public int typeCode;
	public String typeTitle;
	public String timerId;
	public String bv;
	public long timeLong;
	public long firstAccessTime;
	public long lastAccessTime;
}
