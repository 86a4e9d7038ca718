package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * The read quota of a library for a member who has not bought it: a window (days from the first
 * read, or a period) and a count of sections and items (in total or per day).
 */
public class ReadLimit implements Serializable {

	/** 1 days, 2 period, else none. */
	public int timeType;
	/** 1 total, 2 daily, else none. */
	public int countType;
	public int days;
	public long startTime;
	public long endTime;
	public int sectionCount;
	public int itemCount;
	public boolean background;

	public boolean showBackground() {
		return background;
	}

	public boolean isDaysLimit() {
		return timeType == 1;
	}

	public boolean isPeriodLimit() {
		return timeType == 2;
	}

	public boolean isTotalLimit() {
		return countType == 1;
	}

	public boolean isDailyLimit() {
		return countType == 2;
	}
}
