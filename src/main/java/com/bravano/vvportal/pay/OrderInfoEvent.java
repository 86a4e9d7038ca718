package com.bravano.vvportal.pay;

import com.bravano.vvportal.entity.PayItem;

/** The portal made the order to be paid. */
public class OrderInfoEvent {

	public final PayItem order;

	public OrderInfoEvent(PayItem order) {
		this.order = order;
	}
}
