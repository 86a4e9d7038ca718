/*
 * Pairs a chosen top category with an int position; both are public fields fixed when the event is
 * built.
 */
package com.bravano.vvportal.microlib.cate.event;

import com.bravano.vvportal.microlib.model.MicroLibCate;

/** A top category was chosen. */
public class CateTopSelectEvent {

	public MicroLibCate item;
	public int position;

	public CateTopSelectEvent(MicroLibCate item, int position) {
		this.item = item;
		this.position = position;
	}
}
