package com.bravano.vvportal.goods.model;

/** A range of lessons, numbered from 1, both ends included; index is its place among the ranges. */
public class FilterRange {

	public final int start;
	public final int end;
	public final int index;
	public boolean selected;

	public FilterRange(int start, int end, int index) {
		this.start = start;
		this.end = end;
		this.index = index;
	}
}
