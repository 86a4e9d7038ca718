package com.bravano.vvportal.microlib.model;

import java.io.Serializable;

/** The HTML content of an item. */
public class MicroLibItemContent implements Serializable {

	public String content;
}
