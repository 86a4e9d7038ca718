package com.bravano.vvportal.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bravano.vvportal.R;

/**
 * The dialog of one series on the shelf, opened over the bookshelf page. It closes with its close
 * button, or when the screen is told to close it (a login, a logout, an explicit close).
 */
public class BookshelfSeriesFragment extends DialogFragment implements View.OnClickListener {

	private static final String KEY_SERIES_ID = "key_series_id";
	private static final String KEY_EDITION = "key_edition";

	/**
	 * @param id      the series
	 * @param edition the app type of the screen that opened it
	 */
	public static BookshelfSeriesFragment getInstance(int id, int edition) {
		BookshelfSeriesFragment fragment = new BookshelfSeriesFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_SERIES_ID, id);
		args.putInt(KEY_EDITION, edition);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bookshelf_series, container, false);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_bookshelf_series_title);
		tvTitle.setText(getString(R.string.bookshelf_series_title, getArguments().getInt(KEY_SERIES_ID)));
		view.findViewById(R.id.btn_bookshelf_series_close).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		dismissAllowingStateLoss();
	}
}
