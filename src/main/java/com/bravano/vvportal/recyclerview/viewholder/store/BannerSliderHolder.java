/*
 * Shows a channel as a titled, sideways-scrolling row of book covers with a more button. The
 * constructor builds a horizontal list backed by a BookCoverCellAdapter sized from dimension
 * resources. bindModel sets the title bar and loads the first series' books. The holder forwards
 * cell taps to the book listener and more taps to the channel listener.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.tools.UITool;

/**
 * A store row that slides sideways through the books of the channel's first series, with a "more"
 * button for the whole channel.
 */
public class BannerSliderHolder extends RecyclerView.ViewHolder implements BookCoverCellAdapter.OnCellClickListener, View.OnClickListener {

	private final OnBookItemClickListener bookItemClickListener;
	private final OnOpenMoreListener openMoreListener;
	private final ChannelNameTitleBar cntb;
	private final BookCoverCellAdapter adapter;
	/**
	 * Set on each bind; a more tap before the first bind does nothing.
	 */
	private Channel channel;

	public BannerSliderHolder(View itemView, OnBookItemClickListener bookItemClickListener, OnOpenMoreListener openMoreListener) {
		super(itemView);
		this.bookItemClickListener = bookItemClickListener;
		this.openMoreListener = openMoreListener;
		cntb = itemView.findViewById(R.id.cntb_banner_slider);
		RecyclerView rv = itemView.findViewById(R.id.rv_banner_slider);
		float cellWidth = itemView.getResources().getDimension(R.dimen.small_img_item_width);
		// Cells are 3:4: a cell width of 90 px gives a height of 120 px. The margin resource is
		// passed on as the horizontal gap.
		adapter = new BookCoverCellAdapter(cellWidth, cellWidth * 4 / 3,
				itemView.getResources().getDimension(R.dimen.small_img_item_margin_h), this);
		rv.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
		rv.setAdapter(adapter);
		itemView.findViewById(R.id.btn_banner_slider_more).setOnClickListener(this);
	}

	public void bindModel(Channel channel) {
		this.channel = channel;
		UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, true);
		// With no series, an empty list is passed instead, so the slider clears rather than
		// keeping the previous channel's books.
		if (!channel.seriesList.isEmpty()) adapter.refreshData(channel.seriesList.get(0).mBooks);
		else adapter.refreshData(new ArrayList<Book>());
	}

	@Override
	public void onCellClick(Book book) {
		// Either listener may be null, and the matching taps are then ignored.
		if (bookItemClickListener != null) bookItemClickListener.onBookItemClick(book);
	}

	@Override
	public void onClick(View v) {
		if (openMoreListener != null && channel != null) openMoreListener.onOpenMore(channel);
	}
}
