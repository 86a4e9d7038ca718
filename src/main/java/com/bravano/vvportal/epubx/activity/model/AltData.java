/*
 * Holds one alt-text bubble's layout: the text and its size, the anchor's rectangle, which side it
 * opens from, the computed box and triangleOffset, and whether it scrolls or uses night colours.
 * The constructor only copies its arguments.
 */
package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

/** Where and how big the alt-text bubble is (see ShowAltFragment.calculateAltData). */
public class AltData implements Serializable {
	public String text;
	public float top, left, anchorWidth, anchorHeight;
	public int textSize;
	public boolean top2Bottom, startInLeft, isCenter;
	/**
	 * Unlike the anchor's float fields, the computed box is in ints.
	 */
	public int x, y, triangleOffset, width, height;
	public float lineSpacing;
	public boolean needScroll, isShowNight;

	public AltData(String text, float top, float left, float anchorWidth, float anchorHeight, int textSize, boolean top2Bottom, boolean startInLeft, boolean isCenter,
			int x, int y, int triangleOffset, int width, int height, float lineSpacing, boolean needScroll, boolean isShowNight) {
		this.text = text;
		this.top = top;
		this.left = left;
		this.anchorWidth = anchorWidth;
		this.anchorHeight = anchorHeight;
		this.textSize = textSize;
		this.top2Bottom = top2Bottom;
		this.startInLeft = startInLeft;
		this.isCenter = isCenter;
		this.x = x;
		this.y = y;
		this.triangleOffset = triangleOffset;
		this.width = width;
		this.height = height;
		this.lineSpacing = lineSpacing;
		this.needScroll = needScroll;
		this.isShowNight = isShowNight;
	}
}
