package com.bravano.vvportal.epubx;

import com.bravano.vvportal.epubx.activity.EPubXActivity;
import com.bravano.vvportal.epubx.reader.PageManager;

/** Gives the reader its page manager. */
public class EPubXLoader {

	public EPubXLoader(EPubXActivity activity) {
		activity.setPageManager(new PageManager(activity));
	}
}
