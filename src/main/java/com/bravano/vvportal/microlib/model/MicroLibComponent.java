package com.bravano.vvportal.microlib.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/** A search component of a library page: logo, hints, search key and its category tabs. */
public class MicroLibComponent implements Serializable {

	public int id;
	public String imagePath;
	public String imageName;
	public String hint;
	public String logo;
	public String searchHint;
	public String searchKey;
	public List<String> categoryKeys;
	public Map<String, String> categoryNames;
}
