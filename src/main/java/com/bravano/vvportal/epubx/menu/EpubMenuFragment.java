/*
 * Shows the contents as a single-choice ListView. The page manager fills the empty title list with
 * each chapter's title in spine order, so list position p is chapter page p+1. A tap hands that
 * page to the reader's TocListener, and refresh checks the row of the current page.
 */
package com.bravano.vvportal.epubx.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.epubx.activity.model.NoteAnchor;
import com.bravano.vvportal.epubx.activity.state.EPubXState;
import com.bravano.vvportal.epubx.reader.ReaderHost;

import java.util.ArrayList;

/** The contents: the book's chapters, the one read checked; a tap opens a chapter. */
public class EpubMenuFragment extends BaseFragment {
	private ListView list;
	private EPubXState state;

	public static EpubMenuFragment newInstance(EPubXState state) {
		EpubMenuFragment f = new EpubMenuFragment();
		Bundle b = new Bundle();
		b.putSerializable("KEY_EPUBX_STATE", state);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		state = (EPubXState) requireArguments().getSerializable("KEY_EPUBX_STATE");
		list = new ListView(requireContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setBackgroundColor(0xFFFFFFFF);
		ArrayList<String> titles = new ArrayList<>();
		((com.bravano.vvportal.epubx.activity.EPubXHost) requireActivity()).getPageManager().setOutlines(state.bookId, titles);
		list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, titles));
		// Positions are zero-based and chapter pages one-based: tapping the third row (position 2)
		// opens page 3.
		list.setOnItemClickListener((p, v, position, id) -> ((ReaderHost) requireActivity()).getTocListener().onTocSelected(new NoteAnchor(position + 1, null)));
		refresh();
		return list;
	}

	public void refresh() {
		// refresh can be called before the view exists, so it does nothing until the list is
		// there; page 1 checks row 0.
		if (list != null) list.setItemChecked(state.page - 1, true);
	}
}
