package com.bravano.vvportal.entity;

import java.io.Serializable;

/** How a page's search block shows the history: the number of keywords shown. */
public class SearchParam implements Serializable {

	public int historyCount;
}
