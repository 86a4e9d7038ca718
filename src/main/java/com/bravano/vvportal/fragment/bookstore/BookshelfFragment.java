package com.bravano.vvportal.fragment.bookstore;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookStoreActivity;
import com.bravano.vvportal.activity.VVPBookshelfActivity;
import com.bravano.vvportal.interfaces.OnBookshelfPageSelectedListener;

/**
 * The store's bookshelf page: the member's collected books and series. When the store switches
 * here with a series to open (a series just added from a detail page), the series dialog opens.
 */
public class BookshelfFragment extends Fragment implements OnBookshelfPageSelectedListener {

	private ScrollView svShelf;

	public static BookshelfFragment newInstance() {
		return new BookshelfFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The store calls the page listeners without null checks, so the page registers at once.
		if (activity instanceof BookStoreActivity)
			((BookStoreActivity) activity).setOnBookshelfPageSelectedListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_bookshelf, container, false);
		svShelf = (ScrollView) view.findViewById(R.id.sv_store_bookshelf);
		return view;
	}

	@Override
	public void onBookshelfPageSelected(boolean openSeries, int id, int payed) {
		if (svShelf != null) svShelf.scrollTo(0, 0);
		Activity activity = getActivity();
		if (openSeries && activity instanceof VVPBookshelfActivity && !activity.isFinishing()) {
			((VVPBookshelfActivity) activity).openSeriesDialog(id, MyApplication.instance.appInfo.appType);
		}
	}

	@Override
	public void onBookshelfPageNotSelected() {
		Activity activity = getActivity();
		// A series dialog belongs to the bookshelf page: leaving the page closes it.
		if (activity instanceof VVPBookshelfActivity) {
			Fragment seriesDialog = ((VVPBookshelfActivity) activity).fragmentManager.findFragmentByTag("frag_tag_series_dialog");
			if (seriesDialog instanceof android.app.DialogFragment)
				((android.app.DialogFragment) seriesDialog).dismissAllowingStateLoss();
		}
	}
}
