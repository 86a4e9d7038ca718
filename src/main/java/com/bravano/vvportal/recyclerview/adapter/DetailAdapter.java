/*
 * Fills a series detail page's list from one SeriesDetailData: the row count and each row's book
 * come from data.series.mBooks. Every row is a BookItemViewHolder that gets the whole data and its
 * own book, and the series callback and click listener are passed into each holder when it is
 * created. setData swaps the data and redraws all rows.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.callback.SeriesCallback;
import com.bravano.vvportal.entity.SeriesDetailData;
import com.bravano.vvportal.recyclerview.viewholder.BookItemViewHolder;

/**
 * A series' detail page's list: the series' books, one row each. A book row (view type 1) takes one
 * column of the page's grid; view type 0 would span it.
 */
public class DetailAdapter extends RecyclerView.Adapter<BookItemViewHolder> {

	/**
	 * getItemViewType returns only this value, so every row is a book row.
	 */
	private static final int TYPE_BOOK = 1;

	private final LayoutInflater inflater;
	private final SeriesCallback seriesCallback;
	private final BookItemViewHolder.ItemClickListener itemClickListener;
	/**
	 * May be null, and the list is then empty; replaced through setData.
	 */
	private SeriesDetailData data;

	public DetailAdapter(Context context, SeriesDetailData data, SeriesCallback seriesCallback,
						 BookItemViewHolder.ItemClickListener itemClickListener) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.seriesCallback = seriesCallback;
		this.itemClickListener = itemClickListener;
	}

	public void setData(SeriesDetailData data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return TYPE_BOOK;
	}

	@NonNull
	@Override
	public BookItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new BookItemViewHolder(inflater.inflate(R.layout.holder_series_detail_book, parent, false), seriesCallback, itemClickListener);
	}

	@Override
	public void onBindViewHolder(@NonNull BookItemViewHolder holder, int position) {
		// Reads data without a null check; this runs only when getItemCount returned more than
		// zero, which needs data to be non-null.
		holder.bindModel(data, data.series.mBooks.get(position));
	}

	@Override
	public int getItemCount() {
		return data == null ? 0 : data.series.mBooks.size();
	}
}
