package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * Whether the portal offers a way of buying a course (the whole course, or its lessons in parts).
 */
public class PurchaseInfo implements Serializable {

	public boolean available;

	public boolean canPurchase() {
		return available;
	}

	public boolean isAvailable() {
		return available;
	}
}
