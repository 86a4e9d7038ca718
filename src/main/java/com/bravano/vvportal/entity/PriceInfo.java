package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * A course book's prices: price for one part (a lesson), wholePrice for the whole book, discount
 * as a factor (0 or 1: none); partPayOnly when the book is sold by parts only.
 */
public class PriceInfo implements Serializable {

	public double price;
	public double wholePrice;
	public double discount;
	public boolean partPayOnly;

	public boolean isPartPayOnly() {
		return partPayOnly;
	}

	public boolean hasDiscount() {
		return discount > 0 && discount < 1;
	}
}
