package com.bravano.vvportal.viewer.pdfviewer.entity;

/**
 * One entry of a PDF book's table of contents: a row of viewer.db's book_menu.
 */
public class BookMenu {
	public int menuBookId;
	public int menuLevel;
	public int menuPage;
	public int menuOrder;
	public String menuValue;

	public BookMenu(int menuBookId, int menuLevel, int menuPage, int menuOrder, String menuValue) {
		this.menuBookId = menuBookId;
		this.menuLevel = menuLevel;
		this.menuPage = menuPage;
		this.menuOrder = menuOrder;
		this.menuValue = menuValue;
	}
}
