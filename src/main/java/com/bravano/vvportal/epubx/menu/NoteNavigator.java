package com.bravano.vvportal.epubx.menu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/** The note dialog (tag FRAG_EPUBX_NOTE_DIALOGUE) opened from a note. */
public class NoteNavigator {
	public static final String TAG = "FRAG_EPUBX_NOTE_DIALOGUE";

	public static void dismiss(FragmentManager fm) {
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(TAG);
		if (dialog != null) dialog.dismissAllowingStateLoss();
	}
}
