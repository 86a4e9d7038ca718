/*
 * Reports a tapped selection menu item by its item id, together with the chapter of the selection
 * it applies to.
 */
package com.bravano.vvportal.epubx.event;

/** A selection menu item was tapped. */
public class MenuItemEvent {
	private int chapterNum;
	private int menuItem;

	public MenuItemEvent(int chapterNum,int menuItem) {
		this.chapterNum = chapterNum;
		this.menuItem = menuItem;
	}

	public int getChapterNum() {
		return chapterNum;
	}

	public int getMenuItem() {
		return menuItem;
	}
}
