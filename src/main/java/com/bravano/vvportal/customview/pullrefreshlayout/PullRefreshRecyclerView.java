package com.bravano.vvportal.customview.pullrefreshlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A channel list that is refreshed by pulling it down. The list's top padding is the one from the
 * layout, or a changed one: a list that doesn't start with a big banner moves below the title bar.
 */
public class PullRefreshRecyclerView extends SwipeRefreshLayout {

	private final RecyclerView recyclerView;
	private final int defaultTopPadding;

	public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		recyclerView = new RecyclerView(context);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setClipToPadding(false);
		recyclerView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		setPadding(0, 0, 0, 0);
		defaultTopPadding = recyclerView.getPaddingTop();
		addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	public void resetRVPadding() {
		changeRVPadding(defaultTopPadding);
	}

	public void changeRVPadding(int top) {
		recyclerView.setPadding(recyclerView.getPaddingLeft(), top, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
	}
}
