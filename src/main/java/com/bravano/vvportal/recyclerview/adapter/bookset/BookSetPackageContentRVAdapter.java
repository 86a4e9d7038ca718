/*
 * Draws a page of a package's books as cover cells whose size and margins are fixed by the
 * constructor. The inner holder reads the outer adapter's fields. It sets each cover's size once
 * when created, and on bind it sets the cell's margins from its grid position, then loads the
 * cover and the name. On a tap, UITool.openAction picks between login, paying for the package's
 * series through the shared click listener, or opening the book viewer.
 */
package com.bravano.vvportal.recyclerview.adapter.bookset;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.worker.uiworker.BookViewerWorker;

import java.util.ArrayList;

/**
 * One page of a book package's contents: each book's cover and name. A tap opens the book; a book
 * without trial pages first asks to log in, or to buy the package it belongs to.
 */
public class BookSetPackageContentRVAdapter extends RecyclerView.Adapter<BookSetPackageContentRVAdapter.PackageBookHolder> {

	private final Activity mActivity;
	private final ArrayList<Book> books;
	private final int spanCount;
	private final float bookWidth;
	private final float bookHeight;
	private final float marginH;
	private final float marginB;
	/**
	 * May be null; a tap of type 2 then opens the book instead of offering to pay.
	 */
	private final Series series;
	private final BookSetChannelClickListener channelClickListener;

	public BookSetPackageContentRVAdapter(Activity activity, ArrayList<Book> books, boolean isLand, int spanCount,
										  float bookWidth, float bookHeight, float marginH, float marginB, Series series,
										  BookSetChannelClickListener channelClickListener) {
		mActivity = activity;
		this.books = books;
		this.spanCount = spanCount;
		this.bookWidth = bookWidth;
		this.bookHeight = bookHeight;
		this.marginH = marginH;
		this.marginB = marginB;
		this.series = series;
		this.channelClickListener = channelClickListener;
	}

	@Override
	public PackageBookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PackageBookHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_book_cover_cell, parent, false));
	}

	@Override
	public void onBindViewHolder(PackageBookHolder holder, int position) {
		holder.bindModel(position, books.get(position));
	}

	@Override
	public int getItemCount() {
		return books.size();
	}

	class PackageBookHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final NetworkImageView ivCover;
		private final TextView tvName;
		private Book book;

		PackageBookHolder(View itemView) {
			super(itemView);
			ivCover = itemView.findViewById(R.id.iv_book_cover_cell);
			tvName = itemView.findViewById(R.id.tv_book_cover_cell);
			ViewGroup.LayoutParams lp = ivCover.getLayoutParams();
			lp.width = (int) bookWidth;
			// The height comes from the width alone, for a 3:4 cover: 150 px wide gives 200 px
			// high, and the int cast drops any fraction.
			lp.height = (int) (bookWidth * 4 / 3);
			ivCover.setLayoutParams(lp);
			itemView.setOnClickListener(this);
		}

		void bindModel(int position, Book book) {
			this.book = book;
			// The row count is the ceiling of books divided by spanCount: 7 books in 3 columns
			// give (7 + 2) / 3 = 3 rows. Half of marginH and all of marginB are passed along with
			// it.
			UITool.setMargin(position, itemView, spanCount, (books.size() + spanCount - 1) / spanCount, (int) (marginH / 2), (int) marginB);
			ImageTool.setImageUrl(ivCover, ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3), true);
			TextTool.setText(tvName, book.name);
		}

		@Override
		public void onClick(View v) {
			// A tap before the first bind, or while UITool.quickClick() returns true, does
			// nothing.
			if (book == null || UITool.quickClick()) return;
			// Type 1 leads to login, type 2 to paying for the series, and every other value to the
			// viewer.
			int freeType = UITool.openAction(book);
			if (freeType == 1) {
				channelClickListener.onClickToLogin();
			} else if (freeType == 2 && series != null) {
				// Pays for the whole series, not for the single book; 2 and -1 are passed as they
				// stand.
				channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier, series.companyId, series.thumb);
			} else {
				BookViewerWorker.getInstance().openBookLoadingAct(mActivity, book.id, false, book.companyId,
						book.companyIdentifier, book.identifier, book.type);
			}
		}
	}
}
