package com.bravano.vvportal.recyclerview.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.callback.SeriesCallback;
import com.bravano.vvportal.constants.BookTypes;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.SeriesDetailData;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.tools.image.ImageTool;
import com.bravano.vvportal.util.TextViewUtils;

/**
 * One book of a series' detail page: its cover, name and author. A tap opens the book; in a series
 * sold whole, a book that must be bought first asks to buy the series instead (button tag 2), as
 * the shelf's series do.
 */
public class BookItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	/** The series page's buttons: tag 2 buys the series, any other tag opens it. */
	public interface ItemClickListener {
		void onButtonClick(View view, SeriesDetailData data, int tag);
	}

	private final NetworkImageView ivCover;
	private final TextView tvName;
	private final TextView tvAuthor;
	private final SeriesCallback seriesCallback;
	private final ItemClickListener itemClickListener;
	private SeriesDetailData data;
	private Book book;

	public BookItemViewHolder(View itemView, SeriesCallback seriesCallback, ItemClickListener itemClickListener) {
		super(itemView);
		this.seriesCallback = seriesCallback;
		this.itemClickListener = itemClickListener;
		ivCover = itemView.findViewById(R.id.iv_series_detail_book_cover);
		tvName = itemView.findViewById(R.id.tv_series_detail_book_name);
		tvAuthor = itemView.findViewById(R.id.tv_series_detail_book_author);
		itemView.setOnClickListener(this);
	}

	public void bindModel(SeriesDetailData data, Book book) {
		this.data = data;
		this.book = book;
		ImageTool.setImageUrl(ivCover, ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3), true);
		TextViewUtils.setText(tvName, book.name);
		TextViewUtils.setText(tvAuthor, book.author);
	}

	@Override
	public void onClick(View v) {
		if (BookTypes.isPurchaseType(data.series.bookType) && UITool.openAction(book) == 2)
			itemClickListener.onButtonClick(v, data, 2);
		else if (seriesCallback != null)
			seriesCallback.onBookClick(book);
	}
}
