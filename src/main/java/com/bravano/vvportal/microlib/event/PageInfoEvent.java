package com.bravano.vvportal.microlib.event;

import com.bravano.vvportal.microlib.bean.PageInfo;
import java.util.List;

/** The list of pages arrived (or failed). */
public class PageInfoEvent {

	public boolean success;
	public List<PageInfo> pageInfos;

	public PageInfoEvent(boolean success, List<PageInfo> pageInfos) {
		this.success = success;
		this.pageInfos = pageInfos;
	}
}
