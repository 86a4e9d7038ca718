/*
 * Carries a list of library categories together with an int level; both are public fields set once
 * by the constructor.
 */
package com.bravano.vvportal.microlib;

import com.bravano.vvportal.microlib.model.MicroLibCate;
import java.util.ArrayList;

/** Opens the list of top categories. */
public class CateSelectEvent {

	public ArrayList<MicroLibCate> cate;
	public int level;

	public CateSelectEvent(ArrayList<MicroLibCate> cate, int level) {
		this.cate = cate;
		this.level = level;
	}
}
