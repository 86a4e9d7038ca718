/*
 * Hosts a self-turning banner pager and its dot indicator, both wired to one
 * BigBannerViewPagerAdapter built in the constructor. bindModel loads the first series' books into
 * that adapter, refreshes the dots, and jumps to the stored page or to the middle. Each page
 * change moves the dot and reports the page together with this row's position. startGallery and
 * stopGallery start and stop the turning, and releaseAdapterData stops it and empties the adapter.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerIndicator;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPager;
import com.bravano.vvportal.customview.bigbannerpager.BigBannerViewPagerAdapter;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;

/**
 * The big banner at the top of a channel list: the books of the channel's first series, turning by
 * themselves, with one dot per book. A tap opens the book's detail.
 */
public class BigBannerHolder extends RecyclerView.ViewHolder implements BigBannerViewPagerAdapter.OnBannerClickListener {

	private final BookSetChannelPageChangeListener pageSelectedListener;
	private final BookSetChannelClickListener channelClickListener;

	private final BigBannerViewPager viewPager;
	private final BigBannerIndicator indicator;
	private final BigBannerViewPagerAdapter adapter;

	/**
	 * This row's position in the list. It is set on each bind and sent with every page change, so
	 * stored pages are kept per row.
	 */
	private int holderPosition;

	public BigBannerHolder(View itemView, Activity activity, float shadowB, BookSetChannelPageChangeListener pageSelectedListener,
						   BookSetChannelClickListener channelClickListener, boolean isLand) {
		super(itemView);
		this.pageSelectedListener = pageSelectedListener;
		this.channelClickListener = channelClickListener;
		viewPager = itemView.findViewById(R.id.vp_big_banner);
		indicator = itemView.findViewById(R.id.indicator_big_banner);

		adapter = new BigBannerViewPagerAdapter(activity, this);
		viewPager.setAdapter(adapter);
		viewPager.setMyViewPagerAdapter(adapter);
		indicator.setViewPagerAdapter(adapter);
		viewPager.addOnPageChangeListener(new BigBannerViewPager.PageChangeListener(viewPager) {
			@Override
			public void onBigBannerPageSelected(int position) {
				indicator.setSelectedPosition(position);
				// Reads holderPosition at the time of the change, so after the holder is rebound,
				// reports go to the new row.
				BigBannerHolder.this.pageSelectedListener.onPageSelected(position, holderPosition);
			}
		});

		// A banner is half as high as wide, a third in landscape.
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
		// With a 1080 px wide screen, the pager is 540 px high in portrait and 360 px high in
		// landscape.
		lp.height = isLand ? width / 3 : width / 2;
		viewPager.setLayoutParams(lp);

		RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
		// The cast needs the item view's params to be RecyclerView.LayoutParams; shadowB,
		// truncated to int, becomes the row's bottom margin.
		rlp.bottomMargin = (int) shadowB;
		itemView.setLayoutParams(rlp);
	}

	/** Shows the channel's first series; the page kept for the row (0: none yet) starts in the middle. */
	public void bindModel(int pos, Channel channel, int bigBannerPosition) {
		holderPosition = pos;
		// With no series, only the position is updated, and the adapter keeps whatever it showed
		// before.
		if (channel.seriesList.isEmpty()) return;
		adapter.refreshData(channel.seriesList.get(0).mBooks);
		indicator.refreshIndicator();
		// A stored page of 0 counts as none: 0 gives HALF_SIZE, while a stored 5 gives 5.
		int position = bigBannerPosition > 0 ? bigBannerPosition : adapter.HALF_SIZE;
		viewPager.setCurrentItem(position, false);
		// The indicator gets the raw pager position, just as the page-change callback passes it.
		indicator.setSelectedPosition(position);
	}

	public void startGallery() {
		viewPager.startGallery();
	}

	public void stopGallery() {
		viewPager.stopGallery();
	}

	public void releaseAdapterData() {
		// Turning stops before the books are dropped; the dots are then refreshed to match the
		// emptied adapter.
		viewPager.stopGallery();
		adapter.refreshData(null);
		indicator.refreshIndicator();
	}

	@Override
	public void onBannerClick(Book book) {
		// A tap on a page with no book does nothing.
		if (book != null) channelClickListener.onClickBookDetail(book);
	}
}
