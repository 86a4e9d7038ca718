package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/** A top category with its second-level categories. */
public class MicroLibCate implements Serializable {

	public int id;
	public String name;
	public List<CateItem> children;
}
