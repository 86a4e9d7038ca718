package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;

/** A category of the second or third level; parentId is set on a leaf that stands for its parent. */
public class CateItem implements Serializable {

	public int id;
	public int parentId;
	public String name;
	public List<CateItem> children;

	public boolean hasParentId() {
		return parentId > 0;
	}
}
