package com.bravano.vvportal.event;

/** The portal's answer to a promo checkout. */
public class PromoCheckoutEvent {

	public final boolean success;

	public PromoCheckoutEvent(boolean success) {
		this.success = success;
	}
}
