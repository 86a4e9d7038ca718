package com.bravano.vvportal.microlib.event;

/** A search was done and recorded in the history. */
public class SearchDoneEvent {

	public boolean success;
	public int count;

	public SearchDoneEvent(boolean success, int count) {
		this.success = success;
		this.count = count;
	}
}
