/*
 * Shows one page's books as cells: it inflates the list-row layout when isList and the grid cell
 * layout otherwise. Every flag, size and margin given to the constructor goes unchanged into each
 * BigImgRVHolder it creates, so all cells of one adapter share them. Binding hands a holder only
 * its position and its book.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.viewholder.bookset.BigImgRVHolder;

import java.util.ArrayList;

/**
 * The books of one page of a grid or list row, one BigImgRVHolder cell each.
 */
public class BigImgRVAdapter extends RecyclerView.Adapter<BigImgRVHolder> {

	private final Activity mActivity;
	/**
	 * Held, not copied: the row count and the bound books follow this list, so its owner must
	 * notify this adapter after changing it.
	 */
	private final ArrayList<Book> books;
	private final boolean isList;
	private final boolean isBig;
	private final boolean isStore;
	private final boolean isLand;
	private final boolean isSinglePackage;
	/**
	 * lineCount and spanCount are only passed on to every holder; this adapter does not read them
	 * itself.
	 */
	private final int lineCount;
	private final int spanCount;
	private final float itemWidth;
	private final float itemHeight;
	private final float itemMarginV;
	private final float itemMarginH;
	private final BookSetChannelClickListener channelClickListener;

	public BigImgRVAdapter(Activity activity, ArrayList<Book> books, boolean isList, boolean isBig, boolean isStore,
						   boolean isLand, boolean isSinglePackage, int lineCount, int spanCount, float itemWidth,
						   float itemHeight, float itemMarginV, float itemMarginH, BookSetChannelClickListener channelClickListener) {
		mActivity = activity;
		this.books = books;
		this.isList = isList;
		this.isBig = isBig;
		this.isStore = isStore;
		this.isLand = isLand;
		this.isSinglePackage = isSinglePackage;
		this.lineCount = lineCount;
		this.spanCount = spanCount;
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
		this.itemMarginV = itemMarginV;
		this.itemMarginH = itemMarginH;
		this.channelClickListener = channelClickListener;
	}

	@Override
	public BigImgRVHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The layout is chosen once per adapter, not per row, since getItemViewType is not
		// overridden and every row has the same kind.
		View view = LayoutInflater.from(mActivity).inflate(isList ? R.layout.holder_big_img_list_item : R.layout.holder_big_img_item, parent, false);
		// The argument order differs from the constructor's: horizontal margin before vertical,
		// and height before width.
		return new BigImgRVHolder(view, mActivity, isBig, isList, isSinglePackage, isStore, isLand, lineCount, spanCount,
				itemMarginH, itemMarginV, itemHeight, itemWidth, channelClickListener);
	}

	@Override
	public void onBindViewHolder(BigImgRVHolder holder, int position) {
		holder.bindModel(position, books.get(position));
	}

	@Override
	public int getItemCount() {
		return books.size();
	}
}
