/*
 * Shows a list of books as fixed-size cover cells with each book's name beneath, for a store row.
 * The owner passes the cover size, a horizontal gap and a click listener once, then feeds rows
 * through refreshData. Each bind resizes the cover view, sets the cell's side margins, loads the
 * cover image and wires a tap back to the listener with that cell's book.
 */
package com.bravano.vvportal.recyclerview.viewholder.store;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.tools.TextTool;
import com.bravano.vvportal.tools.image.ImageTool;

import java.util.ArrayList;

/**
 * The cells of a store row: each book's cover (at the given size) and name; a tap goes to the
 * listener.
 */
class BookCoverCellAdapter extends RecyclerView.Adapter<BookCoverCellAdapter.Cell> {

	interface OnCellClickListener {
		void onCellClick(Book book);
	}

	/**
	 * The adapter's own list of rows; refreshData empties and refills it, so later changes to the
	 * caller's list do not change what is shown.
	 */
	private final ArrayList<Book> books = new ArrayList<>();
	private final int width;
	private final int height;
	private final int marginH;
	private final OnCellClickListener listener;

	BookCoverCellAdapter(float width, float height, float marginH, OnCellClickListener listener) {
		this.width = (int) width;
		this.height = (int) height;
		// Each cell gets half the gap on both sides, so two neighbours together leave the full
		// gap: 20 gives 10 per side and 20 between covers.
		this.marginH = (int) (marginH / 2);
		this.listener = listener;
	}

	void refreshData(ArrayList<Book> list) {
		books.clear();
		books.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public Cell onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_cover_cell, parent, false);
		return new Cell(view);
	}

	@Override
	public void onBindViewHolder(Cell cell, int position) {
		final Book book = books.get(position);
		ViewGroup.LayoutParams lp = cell.ivCover.getLayoutParams();
		// A size of zero or less keeps the layout's own size for that side.
		lp.width = width > 0 ? width : lp.width;
		lp.height = height > 0 ? height : lp.height;
		cell.ivCover.setLayoutParams(lp);
		RecyclerView.LayoutParams rlp = (RecyclerView.LayoutParams) cell.itemView.getLayoutParams();
		rlp.setMargins(marginH, 0, marginH, 0);
		ImageTool.setImageUrl(cell.ivCover, ImageTool.getBookCoverUrl(book.type, book.companyIdentifier, book.identifier, book.cover, 3), true);
		TextTool.setText(cell.tvName, book.name);
		// Set on every bind, so a recycled cell reports the book it shows now, not the one it
		// showed when it was created.
		cell.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCellClick(book);
			}
		});
	}

	@Override
	public int getItemCount() {
		return books.size();
	}

	static class Cell extends RecyclerView.ViewHolder {
		final NetworkImageView ivCover;
		final TextView tvName;

		Cell(View itemView) {
			super(itemView);
			ivCover = itemView.findViewById(R.id.iv_book_cover_cell);
			tvName = itemView.findViewById(R.id.tv_book_cover_cell);
		}
	}
}
