package com.bravano.vvportal.microlib.event;

/** An item became a favourite or stopped being one. */
public class ItemFavEvent {

	public int groupId;
	public int itemId;
	public boolean fav;

	public ItemFavEvent(int groupId, int itemId, boolean fav) {
		this.groupId = groupId;
		this.itemId = itemId;
		this.fav = fav;
	}
}
