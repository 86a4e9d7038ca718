package com.bravano.vvportal.recyclerview.viewholder;

import com.bravano.vvportal.entity.SpecialFilter;

/**
 * Posted on the event bus when a chip of a course's lesson filter is tapped.
 */
public class FilterEvent {

	public final SpecialFilter filter;

	public FilterEvent(SpecialFilter filter) {
		this.filter = filter;
	}
}
