package com.bravano.vvportal.recyclerview.adapter.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

/**
 * A channel's whole book list (its "more" page): one row per book or course (the channel and the
 * course flag are the caller's; the rows look alike), its name and author, with a divider between
 * rows when asked.
 */
public class SeriesMoreAdapter extends RecyclerView.Adapter<SeriesMoreAdapter.Holder> {

	private final LayoutInflater inflater;
	private final boolean showDivider;
	private final List<Book> books;

	public SeriesMoreAdapter(Context context, boolean showDivider, boolean isCourse, CateRequest channel, List<Book> books) {
		this.inflater = LayoutInflater.from(context);
		this.showDivider = showDivider;
		this.books = books;
	}

	@NonNull
	@Override
	public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.item_series_more, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull Holder holder, int position) {
		Book book = books.get(position);
		TextViewUtils.setText(holder.tvName, book.name);
		TextViewUtils.setText(holder.tvAuthor, book.author);
		holder.divider.setVisibility(showDivider && position < books.size() - 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return books.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView tvName;
		final TextView tvAuthor;
		final View divider;

		Holder(View itemView) {
			super(itemView);
			tvName = itemView.findViewById(R.id.tv_series_more_name);
			tvAuthor = itemView.findViewById(R.id.tv_series_more_author);
			divider = itemView.findViewById(R.id.divider_series_more);
		}
	}
}
