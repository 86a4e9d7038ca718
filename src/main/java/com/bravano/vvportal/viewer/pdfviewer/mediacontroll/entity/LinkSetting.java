package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity;

/**
 * How the links of one type are drawn in a book: a row of viewer.db's book_link_setting. Colours
 * are hex without '#', opacities 0-100.
 */
public class LinkSetting {
	public int linkBookId;
	public int linkType;
	public int linkDisplay;
	public String linkBorderColor;
	public String linkFillColor;
	public int linkBorderOpacity;
	public int linkFillOpacity;
	public int linkBlink;

	public LinkSetting(int linkBookId, int linkType, int linkDisplay, String linkBorderColor, String linkFillColor,
					   int linkBorderOpacity, int linkFillOpacity, int linkBlink) {
		this.linkBookId = linkBookId;
		this.linkType = linkType;
		this.linkDisplay = linkDisplay;
		this.linkBorderColor = linkBorderColor;
		this.linkFillColor = linkFillColor;
		this.linkBorderOpacity = linkBorderOpacity;
		this.linkFillOpacity = linkFillOpacity;
		this.linkBlink = linkBlink;
	}
}
