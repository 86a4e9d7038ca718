package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * One node of a course's lesson filter: level 1 is a group header (a year, groupNo), level 2 a chip
 * that picks the lessons of one subgroup (a month, subGroupNo) of its group; a subGroupNo of
 * Integer.MAX_VALUE picks the whole group. Two nodes are the same node when level and numbers match.
 */
public class SpecialFilter implements Serializable {

	public int level;
	public int groupNo;
	public int subGroupNo;
	public boolean selected;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SpecialFilter)) return false;
		SpecialFilter f = (SpecialFilter) o;
		return level == f.level && groupNo == f.groupNo && subGroupNo == f.subGroupNo;
	}

	@Override
	public int hashCode() {
		return (level * 31 + groupNo) * 31 + subGroupNo;
	}
}
