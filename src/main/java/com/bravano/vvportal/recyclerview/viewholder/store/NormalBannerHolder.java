/*
 * Binds a store row of banner cells. The holder builds a grid of spanCount columns over a
 * BookCoverCellAdapter sized by the caller. bindModel fills the grid with the books of the
 * channel's first series and shows or hides the channel's title bar. A tap on a cell comes back
 * through onCellClick and goes on to the channel click listener as a request for that book's
 * detail.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;

/**
 * A store row of banners (normal: wide, small: two to a normal one's width), spanCount to a line:
 * the books of the channel's first series. A tap opens the book's detail.
 */
public class NormalBannerHolder extends RecyclerView.ViewHolder implements BookCoverCellAdapter.OnCellClickListener {

	private final BookSetChannelClickListener channelClickListener;
	private final ChannelNameTitleBar cntb;
	private final BookCoverCellAdapter adapter;

	public NormalBannerHolder(View itemView, Activity activity, boolean screenIsLand, boolean isNormal, int spanCount, float shadowB,
							  float height, float width, float marginH, float marginV, float groupMargin,
							  BookSetChannelPageChangeListener pageSelectedListener, BookSetChannelClickListener channelClickListener) {
		super(itemView);
		this.channelClickListener = channelClickListener;
		cntb = itemView.findViewById(R.id.cntb_normal_banner);
		RecyclerView rv = itemView.findViewById(R.id.rv_normal_banner);
		adapter = new BookCoverCellAdapter(width, height, marginH, this);
		rv.setLayoutManager(new GridLayoutManager(activity, spanCount));
		rv.setAdapter(adapter);
		// Side padding is groupMargin; bottom padding adds marginV and shadowB, so 8 and 4 give 12
		// pixels, truncated to int.
		rv.setPadding((int) groupMargin, 0, (int) groupMargin, (int) (marginV + shadowB));
	}

	public void bindModel(int pos, Channel channel, int pagePosition) {
		UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, true);
		// Only the first series feeds the row; an empty series list refreshes with no books, so a
		// reused holder drops the previous channel's cells.
		if (!channel.seriesList.isEmpty()) adapter.refreshData(channel.seriesList.get(0).mBooks);
		else adapter.refreshData(new ArrayList<Book>());
	}

	@Override
	public void onCellClick(Book book) {
		channelClickListener.onClickBookDetail(book);
	}
}
