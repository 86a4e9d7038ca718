package com.bravano.vvportal.microlib.cate;

import com.bravano.vvportal.microlib.model.CateItem;

/** A category of the third level was chosen; opens its items. */
public class CateItemEvent {

	public CateItem cate;

	public CateItemEvent(CateItem cate) {
		this.cate = cate;
	}
}
