/*
 * Lists a channel's books as rows showing name and author, and opens one on tap. The context must
 * be a BaseActivity2, since both actions go through it. A course row opens a SpecialDetailFragment
 * page for the book's id, titled with the channel's title; any other row calls openBook. isCourse
 * and showDivider apply to the whole list, not to single rows.
 */
package com.bravano.vvportal.recyclerview.adapter.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.fragment.SpecialDetailFragment;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

/**
 * A channel's whole book list (its "more" page): one row per book or course, its name and author,
 * with a divider between rows when asked. A row opens its book as the shelf does, or a course's
 * detail page over the list.
 */
public class SeriesMoreAdapter extends RecyclerView.Adapter<SeriesMoreAdapter.Holder> {

	private final BaseActivity2 activity;
	private final LayoutInflater inflater;
	private final boolean showDivider;
	private final boolean isCourse;
	private final CateRequest channel;
	/**
	 * Held, not copied; the row count follows the caller's list.
	 */
	private final List<Book> books;

	public SeriesMoreAdapter(Context context, boolean showDivider, boolean isCourse, CateRequest channel, List<Book> books) {
		// The cast throws ClassCastException if the context is not a BaseActivity2.
		this.activity = (BaseActivity2) context;
		this.inflater = LayoutInflater.from(context);
		this.showDivider = showDivider;
		this.isCourse = isCourse;
		this.channel = channel;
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
		// The last row hides its divider: with 4 books, rows 0 to 2 show one and row 3 does not.
		// With showDivider off, no row shows one.
		holder.divider.setVisibility(showDivider && position < books.size() - 1 ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind and captures this row's book, so a recycled row
		// opens the book it now shows.
		holder.itemView.setOnClickListener(v -> {
			if (isCourse)
				activity.openPage(SpecialDetailFragment.newInstance(0, book.id, "course", channel.title, 0, false, false), "special");
			else activity.openBook(book);
		});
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
