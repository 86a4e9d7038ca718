package com.bravano.vvportal.customview.stickyitemdecoration;

/** A list row's data with its view type; rows of the sticky type stick at the list's top. */
public class StickyItemInfo<T> {

	public final int itemType;
	private final T data;

	public StickyItemInfo(T data, int itemType) {
		this.data = data;
		this.itemType = itemType;
	}

	public T getData() {
		return data;
	}
}
