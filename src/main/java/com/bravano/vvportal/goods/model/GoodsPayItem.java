package com.bravano.vvportal.goods.model;

import com.bravano.vvportal.entity.PriceInfo;

/** A pay option of the pay panel: type 1 the whole book, 2 one part, 3 choosing lessons. */
public class GoodsPayItem {

	public final PriceInfo priceInfo;
	public final int type;
	public boolean selected;

	public GoodsPayItem(PriceInfo priceInfo, int type, boolean selected) {
		this.priceInfo = priceInfo;
		this.type = type;
		this.selected = selected;
	}
}
