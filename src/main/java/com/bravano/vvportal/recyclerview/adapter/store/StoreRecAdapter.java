/*
 * Hands all of a store page's channels to PriRecBaseAdapter, which draws each one by a view type
 * taken straight from the channel's type. The constructor wires up the more and book listeners and
 * sizes the small banner from the activity's resources. refreshData replaces the channels, sets
 * the list's padding from the first one, and redraws.
 */
package com.bravano.vvportal.recyclerview.adapter.store;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.interfaces.OnBookItemClickListener;
import com.bravano.vvportal.interfaces.OnOpenMoreListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;

import java.util.ArrayList;

/**
 * The store's recommend and discover pages' channel rows: each channel drawn by the holder of its
 * type (banners, slider, image and list rows).
 */
public class StoreRecAdapter extends PriRecBaseAdapter {

	public StoreRecAdapter(Activity activity, PullRefreshRecyclerView ptr, boolean screenIsLand,
						   BookSetChannelPageChangeListener pageChangeListener, BookSetChannelClickListener channelClickListener,
						   SparseIntArray pagePositionArray, OnOpenMoreListener openMoreListener,
						   OnBookItemClickListener bookItemClickListener) {
		super(activity, ptr, screenIsLand, pageChangeListener, channelClickListener, pagePositionArray, false, false);
		setRecommendListener(openMoreListener, bookItemClickListener);
		initNormalSmallBannerSize(activity.getResources());
	}

	public void refreshData(ArrayList<Channel> channels) {
		channelList.clear();
		// A null list empties the page; unlike the shelf adapter, no channel type is left out.
		if (channels != null) channelList.addAll(channels);
		// Padding follows only the first channel; an empty list leaves it as it was.
		if (!channelList.isEmpty()) setBookSetAndStoreRVPadding(channelList.get(0));
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// An empty list answers TYPE_NONE without reading any item.
		if (channelList.isEmpty()) return TYPE_NONE;
		return getItem(position).type;
	}
}
