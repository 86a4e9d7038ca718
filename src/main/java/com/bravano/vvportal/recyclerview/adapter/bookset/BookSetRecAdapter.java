/*
 * Filters a home page's channels down to the bookshelf kinds and lets PriRecBaseAdapter draw them.
 * refreshData keeps only the types that isBookSetType accepts, sets the list's padding from the
 * first kept channel, and redraws. getItemViewType maps a book package row to its cover or
 * contents view type by packagePage, and setPackagePage switches every such row at once.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.util.SparseIntArray;

import com.bravano.vvportal.customview.pullrefreshlayout.PullRefreshRecyclerView;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.recyclerview.adapter.PriRecBaseAdapter;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BookPackageCoverHolder;

import java.util.ArrayList;

/**
 * The bookshelf home page's channel rows: big banner, big cover, image and list rows, and the book
 * package, shown as its cover or its contents (packagePage 0 or 1). Rows of other kinds (the
 * store's) are left out.
 */
public class BookSetRecAdapter extends PriRecBaseAdapter {

	/**
	 * 0 shows a package row as its cover; any other value shows its contents.
	 */
	private int packagePage;

	public BookSetRecAdapter(Activity activity, PullRefreshRecyclerView ptr, boolean screenIsLand,
							 BookSetChannelPageChangeListener pageChangeListener, BookSetChannelClickListener channelClickListener,
							 SparseIntArray pagePositionArray, boolean isPackageBook,
							 BookPackageCoverHolder.PackageCoverClickListener coverClickListener, int packagePage) {
		super(activity, ptr, screenIsLand, pageChangeListener, channelClickListener, pagePositionArray, false, isPackageBook);
		setBookSetListener(coverClickListener);
		this.packagePage = packagePage;
	}

	private static boolean isBookSetType(int type) {
		// Accepts the large banner and any type number from TYPE_BIG_COVER to TYPE_BOOK_PACKAGE
		// inclusive; a new type constant numbered inside that range becomes a shelf row too.
		return type == TYPE_BANNER_LARGE || (type >= TYPE_BIG_COVER && type <= TYPE_BOOK_PACKAGE);
	}

	public void refreshData(ArrayList<Channel> channels) {
		channelList.clear();
		// Kept channels stay in their given order, and skipped ones leave no gap.
		for (Channel channel : channels) {
			if (isBookSetType(channel.type)) channelList.add(channel);
		}
		// Padding follows only the first kept channel; an empty result leaves the padding as it
		// was.
		if (!channelList.isEmpty()) setBookSetAndStoreRVPadding(channelList.get(0));
		notifyDataSetChanged();
	}

	public void setPackagePage(int packagePage) {
		this.packagePage = packagePage;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// An empty list answers TYPE_NONE without reading any item.
		if (channelList.isEmpty()) return TYPE_NONE;
		int type = getItem(position).type;
		// A package row never reports its own channel type: packagePage 0 gives
		// TYPE_BOOK_PACKAGE_COVER, and 1 gives TYPE_BOOK_PACKAGE_CONTENT.
		if (type == TYPE_BOOK_PACKAGE) return packagePage == 0 ? TYPE_BOOK_PACKAGE_COVER : TYPE_BOOK_PACKAGE_CONTENT;
		return type;
	}
}
