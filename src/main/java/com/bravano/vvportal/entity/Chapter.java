package com.bravano.vvportal.entity;

import java.io.Serializable;

/** A chapter of a library page. */
public class Chapter implements Serializable {

	public int id;
	public String title;
}
