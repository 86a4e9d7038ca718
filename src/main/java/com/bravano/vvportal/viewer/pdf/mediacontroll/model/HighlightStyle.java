package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

/** How the link area of the playing item is highlighted (the book's link setting of its type). */
public class HighlightStyle {
	public final String borderColor;
	public final String fillColor;
	public final int borderOpacity;
	public final int fillOpacity;
	public final boolean blink;

	public HighlightStyle(String borderColor, String fillColor, int borderOpacity, int fillOpacity, boolean blink) {
		this.borderColor = borderColor;
		this.fillColor = fillColor;
		this.borderOpacity = borderOpacity;
		this.fillOpacity = fillOpacity;
		this.blink = blink;
	}
}
