package com.bravano.vvportal.microlib.bean;

/** A page of a library (its id and name). */
public class PageInfo {

	public int id;
	public String name;
}
