/*
 * On each redraw onDraw finds the nearest header at or above the first visible row, binds it into
 * the container, then looks for the next visible header to work out how far the stuck one is
 * pushed up, reporting this to the listener. Without a listener it binds nothing.
 */
package com.bravano.vvportal.customview.stickyitemdecoration;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the header row (rows of stickyType) the list's first visible row belongs to stuck in the
 * container above the list; the next header pushes it up as it comes near.
 */
public class StickyItemDecoration extends RecyclerView.ItemDecoration {

	private final StickyHeadContainer container;
	private final int stickyType;
	private OnStickyChangeListener listener;

	public StickyItemDecoration(StickyHeadContainer container, int stickyType) {
		this.container = container;
		this.stickyType = stickyType;
	}

	public void setOnStickyChangeListener(OnStickyChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		RecyclerView.Adapter<?> adapter = parent.getAdapter();
		if (listener == null || adapter == null || parent.getChildCount() == 0) {
			if (listener != null) listener.onInvisible();
			return;
		}
		int first = parent.getChildAdapterPosition(parent.getChildAt(0));
		int header = first;
		while (header >= 0 && adapter.getItemViewType(header) != stickyType) header--;
		if (header < 0) {
			listener.onInvisible();
			return;
		}
		container.bindPosition(header);
		int offset = 0;
		for (int i = 1; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position > first && position != RecyclerView.NO_POSITION && adapter.getItemViewType(position) == stickyType) {
				// Example: container 40 px tall, next header's top at 25 gives -15; at 60 it gives
				// 0.
				offset = Math.min(0, child.getTop() - container.getHeight());
				break;
			}
		}
		listener.onScrollable(offset);
	}
}
