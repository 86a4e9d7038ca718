package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.entity.CateRequest;

/** Posted by the category button of a page block; opens the categories. */
public class CateClickEvent {

	public CateRequest cate;

	public CateClickEvent(CateRequest cate) {
		this.cate = cate;
	}
}
