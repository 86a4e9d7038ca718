/*
 * Shows the course picture and a text hint in the course player, and registers itself with the
 * hosting MultimediaActivity so the activity can reach it. The view fields exist only after
 * onCreateView, so each setter checks them first and does nothing before then; showPager and
 * hidePager depend on the fragment's view in the same way.
 */
package com.bravano.vvportal.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;

/**
 * The course player's first page: the course picture and a hint (a lesson's content, explanation
 * and note). It hides while a video plays over it.
 */
public class ViewerFragment extends BaseFragment {

	private ImageView background;
	private TextView hint;

	/**
	 * The host must be a MultimediaActivity; any other context makes this cast throw
	 * ClassCastException.
	 */
	@Override
	protected void onContextAttached(Context context) {
		((MultimediaActivity) context).setViewerFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_multimedia_viewer, container, false);
		background = view.findViewById(R.id.iv_multimedia_viewer_bg);
		hint = view.findViewById(R.id.tv_multimedia_viewer_hint);
		return view;
	}

	public void setBackground(Bitmap bitmap) {
		if (background != null) background.setImageBitmap(bitmap);
	}

	public void setBackgroundResource(int resId) {
		if (background != null) background.setImageResource(resId);
	}

	/** Shows the parts that are given, one a line. */
	public void showHint(String content, String explain, String note) {
		if (hint == null) return;
		StringBuilder sb = new StringBuilder();
		for (String part : new String[]{content, explain, note}) {
			// A separator is added only once some text exists, so content "A", explain null and
			// note "C" give "A\nC", and three empty parts set empty text.
			if (!TextUtils.isEmpty(part)) sb.append(sb.length() > 0 ? "\n" : "").append(part);
		}
		hint.setText(sb);
	}

	public void showPager() {
		if (getView() != null) getView().setVisibility(View.VISIBLE);
	}

	public void hidePager() {
		// INVISIBLE keeps the page's space in the layout, unlike GONE.
		if (getView() != null) getView().setVisibility(View.INVISIBLE);
	}
}
