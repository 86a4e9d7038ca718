/*
 * Shows search keywords as rows of text that are just a TextView. Tapping a row posts a
 * SearchKeywordEvent with that row's keyword on the default EventBus, and some other part of the
 * app acts on it. setData replaces the whole list and redraws it.
 */
package com.bravano.vvportal.microlib.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SearchParam;
import com.bravano.vvportal.microlib.event.SearchKeywordEvent;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/** Search keywords: the library's common ones as chips under the search bar, or the member's own history; a tap searches the keyword. */
public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final LayoutInflater inflater;
	private List<SearchHistoryRecord> records = new ArrayList<>();
	private SearchParam searchParam;

	public SearchHistoryAdapter(Context context, SearchParam searchParam) {
		inflater = LayoutInflater.from(context);
		this.searchParam = searchParam;
	}

	public void setData(List<SearchHistoryRecord> data, SearchParam searchParam) {
		// A null list becomes an empty one. The copy means later changes to the caller's list do
		// not alter the rows until setData runs again.
		records = data == null ? new ArrayList<>() : new ArrayList<>(data);
		this.searchParam = searchParam;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return records.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// The inflated layout is used as the TextView itself, as the cast in onBindViewHolder
		// relies on.
		return new RecyclerView.ViewHolder(inflater.inflate(R.layout.holder_search_history, parent, false)) {
		};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		String keyword = records.get(position).keyword;
		((TextView) holder.itemView).setText(keyword);
		// The listener is set again on each bind, so a recycled row posts its current keyword
		// rather than an earlier one.
		holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new SearchKeywordEvent(keyword)));
	}
}
