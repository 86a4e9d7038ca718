package com.bravano.vvportal.entity;

import java.io.Serializable;

/** A link of a library page. */
public class Link implements Serializable {

	public int id;
	public String title;
}
