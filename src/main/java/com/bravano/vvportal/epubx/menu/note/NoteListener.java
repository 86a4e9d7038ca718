/*
 * Callback taking the AnchorInfo of a note chosen from a menu.
 */
package com.bravano.vvportal.epubx.menu.note;

import com.bravano.vvportal.epubx.activity.model.AnchorInfo;

public interface NoteListener {
	void onNoteSelected(AnchorInfo anchor);
}
