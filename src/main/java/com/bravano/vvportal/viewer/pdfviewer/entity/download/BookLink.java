/*
 * Holds one row of the page-link table as plain public fields, which the constructor fills once
 * from arguments in the same order as the fields. MediaManager reads the page, position and size
 * fields to place a box, and reads the event and show fields to decide what a click or the box's
 * face does.
 */
package com.bravano.vvportal.viewer.pdfviewer.entity.download;

/**
 * A link area on a PDF page: a row of viewer.db's book_link. Positions are in PDF page units.
 * For event type 2 (media) linkEventValue is "mediaId_start_end" items joined by '|'.
 */
public class BookLink {
	public int linkId;
	public int linkBookId;
	public int linkPage;
	/**
	 * MediaManager.showLinks multiplies the position and size fields by the page-to-screen scale,
	 * then truncates width and height to whole pixels of at least 1.
	 */
	public int linkPosX;
	public int linkPosY;
	public int linkPosW;
	public int linkPosH;
	public int linkShowType;
	public int linkEventType;
	/**
	 * When the box shows an image, MediaManager reads this value as a media id through parseInt,
	 * so text that is not a number gives 0.
	 */
	public String linkShowValue;
	/**
	 * For picture and video links MediaManager reads this value as a single media id.
	 */
	public String linkEventValue;
	public String linkShowFontColor;
	public int linkShowFontSize;
	public String linkEventFontColor;
	public int linkEventFontSize;
	public int linkAudioOrder;

	public BookLink(int linkId, int linkBookId, int linkPage, int linkPosX, int linkPosY, int linkPosW, int linkPosH,
					int linkShowType, int linkEventType, String linkShowValue, String linkEventValue,
					String linkShowFontColor, int linkShowFontSize, String linkEventFontColor, int linkEventFontSize,
					int linkAudioOrder) {
		this.linkId = linkId;
		this.linkBookId = linkBookId;
		this.linkPage = linkPage;
		this.linkPosX = linkPosX;
		this.linkPosY = linkPosY;
		this.linkPosW = linkPosW;
		this.linkPosH = linkPosH;
		this.linkShowType = linkShowType;
		this.linkEventType = linkEventType;
		this.linkShowValue = linkShowValue;
		this.linkEventValue = linkEventValue;
		this.linkShowFontColor = linkShowFontColor;
		this.linkShowFontSize = linkShowFontSize;
		this.linkEventFontColor = linkEventFontColor;
		this.linkEventFontSize = linkEventFontSize;
		this.linkAudioOrder = linkAudioOrder;
	}
}
