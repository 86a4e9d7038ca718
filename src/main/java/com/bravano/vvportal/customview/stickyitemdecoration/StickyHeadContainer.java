package com.bravano.vvportal.customview.stickyitemdecoration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the copy of the header row that stays at the list's top. It is filled, through the data
 * callback, with the data of the header row it stands for, and pushed up by the next header.
 */
public class StickyHeadContainer extends FrameLayout {

	public interface DataCallback {
		void onDataChange(int position);
	}

	private DataCallback dataCallback;
	private int boundPosition = -1;

	public StickyHeadContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataCallback(DataCallback dataCallback) {
		this.dataCallback = dataCallback;
	}

	/** Shows the header row of the position (filled once per position). */
	void bindPosition(int position) {
		if (position != boundPosition && dataCallback != null) dataCallback.onDataChange(position);
		boundPosition = position;
	}

	public void scrollChild(int offset) {
		if (getChildCount() > 0) getChildAt(0).setTranslationY(offset);
	}

	public void reset() {
		boundPosition = -1;
		scrollChild(0);
	}
}
