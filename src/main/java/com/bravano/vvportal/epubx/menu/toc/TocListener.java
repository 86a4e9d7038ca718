/*
 * Callback for a contents pick; EpubMenuFragment passes the tapped chapter page.
 */
package com.bravano.vvportal.epubx.menu.toc;

import com.bravano.vvportal.epubx.activity.model.NoteAnchor;

public interface TocListener {
	void onTocSelected(NoteAnchor anchor);
}
