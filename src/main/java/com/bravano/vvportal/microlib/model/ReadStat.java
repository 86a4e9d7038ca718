package com.bravano.vvportal.microlib.model;

/** A member's reads of a library (times in seconds since the epoch). */
public class ReadStat {

	public int startTime;
	public int sectionTotalCount;
	public int itemTotalCount;
	public int sectionDailyCount;
	public int itemDailyCount;
	public int sectionDailyTime;
	public int itemDailyTime;
}
