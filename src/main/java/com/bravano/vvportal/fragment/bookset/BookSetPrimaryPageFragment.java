package com.bravano.vvportal.fragment.bookset;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BookSetActivity;

/**
 * The bookshelf screen's home page. A package app (appType 4) has two views of its book package,
 * the cover and the contents, switched by the title's package button; any other app shows the
 * shelf view only. Coming back to the home page scrolls it to the top.
 */
public class BookSetPrimaryPageFragment extends Fragment implements BookSetActivity.OnHomePageSelectedListener,
		BookSetActivity.OnPackageSwitchClickListener {

	private ScrollView svCover;
	private ScrollView svContent;

	public static BookSetPrimaryPageFragment newInstance() {
		return new BookSetPrimaryPageFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The screen calls both listeners without null checks, so the page registers at once.
		if (activity instanceof BookSetActivity) {
			((BookSetActivity) activity).setOnHomePageSelectedListener(this);
			((BookSetActivity) activity).setOnPackageSwitchClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_set_primary, container, false);
		svCover = (ScrollView) view.findViewById(R.id.sv_book_set_cover);
		svContent = (ScrollView) view.findViewById(R.id.sv_book_set_content);

		boolean isPackage = MyApplication.instance.appInfo.appType == 4;
		Activity activity = getActivity();
		int packagePage = activity instanceof BookSetActivity ? ((BookSetActivity) activity).bookPackagePage : 0;
		showPackagePage(isPackage && packagePage != 0);
		return view;
	}

	private void showPackagePage(boolean content) {
		svCover.setVisibility(content ? View.GONE : View.VISIBLE);
		svContent.setVisibility(content ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onHomePageSelected() {
		if (svCover == null) return;
		svCover.scrollTo(0, 0);
		svContent.scrollTo(0, 0);
	}

	@Override
	public void onPackageChangeToCover() {
		if (svCover != null) showPackagePage(false);
	}

	@Override
	public void onPackageChangeToContent() {
		if (svCover != null) showPackagePage(true);
	}
}
