package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A course's detail (a special): the course, its cover, its intro (JSON whose "value" is HTML),
 * its style (1 a single book, whose lesson list can be folded), how many bought it, and whether it
 * is in the member's bookcase.
 */
public class Special implements Serializable {

	public Course course;
	public String coverPath;
	public String introJson;
	public int style;
	public int buyCount;
	public boolean inBookcase;

	public boolean isInBookcase() {
		return inBookcase;
	}
}
