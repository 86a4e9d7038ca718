package com.bravano.vvportal.promo.model;

/**
 * One promo record: an income (a customer bought an item the member recommended) or a checkout
 * (the balance paid out). Records sort newest first.
 */
public class PromoRecord implements Comparable<PromoRecord> {

	/** Cover kinds: 0 a book (portrait), 1 an audio course (square), 2 a video course. */
	public int coverType;
	public int companyId;
	public int itemId;
	public String coverFile;
	public String name;
	public String customerName;
	/** The amount as a decimal text, its shown form, the record's month and time. */
	public String amount;
	public String priceText;
	public String month;
	public String dateText;
	public long time;
	public boolean checkout;

	public boolean isCheckout() {
		return checkout;
	}

	public boolean isIncome() {
		return !checkout;
	}

	public boolean hasSquareCover() {
		return coverType == 1;
	}

	public boolean hasTypedCover() {
		return coverType != 0;
	}

	@Override
	public int compareTo(PromoRecord o) {
		return Long.compare(o.time, time);
	}
}
