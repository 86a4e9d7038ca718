/*
 * Builds a small title-less dialog pinned to the window's top-left corner. The view highlights the
 * entry for the screen's current page. Each click dismisses the dialog before it reaches the
 * optional listener.
 */
package com.bravano.vvportal.fragment.bookset;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.VVPBookshelfActivity;

/**
 * The bookshelf screen's page menu, dropped from the top left: home page and personal page. The
 * entry of the page shown now is highlighted; a click closes the menu and is passed to the
 * listener.
 */
public class MenuFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * May be null; a click then only closes the menu.
	 */
	private OnMenuClickListener onMenuClickListener;

	public static MenuFragment getInstance() {
		return new MenuFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be removed before the dialog's content is set, so it is done here
		// rather than in onStart.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		Window window = getDialog().getWindow();
		if (window != null) {
			// A color of 0 is fully transparent, so only the layout's own background shows.
			window.setBackgroundDrawable(new ColorDrawable(0));
			WindowManager.LayoutParams lp = window.getAttributes();
			// With wrap-content size and top-start gravity, the dialog hugs the corner instead of
			// centering.
			lp.gravity = Gravity.TOP | Gravity.START;
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_set_menu, container, false);
		TextView btnHome = (TextView) view.findViewById(R.id.btn_book_set_menu_home);
		TextView btnPersonal = (TextView) view.findViewById(R.id.btn_book_set_menu_personal);
		btnHome.setOnClickListener(this);
		btnPersonal.setOnClickListener(this);

		Activity activity = getActivity();
		// A page value of 1 highlights personal; anything else, including 0 outside
		// VVPBookshelfActivity, highlights home.
		int curPage = activity instanceof VVPBookshelfActivity ? ((VVPBookshelfActivity) activity).curFakePage : 0;
		int selected = getResources().getColor(R.color.blue);
		if (curPage == 1) btnPersonal.setTextColor(selected);
		else btnHome.setTextColor(selected);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Dismissing with state loss allowed avoids an exception if the click lands after the
		// activity saved its state.
		dismissAllowingStateLoss();
		if (onMenuClickListener == null) return;
		// Clicks from any other view id are ignored.
		if (v.getId() == R.id.btn_book_set_menu_home) {
			onMenuClickListener.onHomePageClick();
		} else if (v.getId() == R.id.btn_book_set_menu_personal) {
			onMenuClickListener.onPersonalPageClick();
		}
	}

	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
		this.onMenuClickListener = onMenuClickListener;
	}

	public interface OnMenuClickListener {
		void onHomePageClick();

		void onPersonalPageClick();
	}
}
