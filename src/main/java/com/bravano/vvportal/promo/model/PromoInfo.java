package com.bravano.vvportal.promo.model;

/**
 * A row of the promo list: a month's summary (the sticky header: title, record count, income and
 * pay-out) or one record.
 */
public class PromoInfo {

	public static final int TYPE_RECORD = 1;
	public static final int TYPE_HEADER = 2;

	public final int itemType;
	public PromoRecord record;
	public String title;
	public int count;
	public String detail;
	public String remark;

	public PromoInfo(PromoRecord record) {
		this.itemType = TYPE_RECORD;
		this.record = record;
	}

	public PromoInfo(String title, int count, String detail, String remark) {
		this.itemType = TYPE_HEADER;
		this.title = title;
		this.count = count;
		this.detail = detail;
		this.remark = remark;
	}
}
