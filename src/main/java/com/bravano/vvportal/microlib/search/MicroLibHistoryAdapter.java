package com.bravano.vvportal.microlib.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.microlib.event.SearchKeywordEvent;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/** The member's search keywords, newest first as stored; a tap searches the keyword again. */
public class MicroLibHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final LayoutInflater inflater;
	private List<SearchHistoryRecord> records = new ArrayList<>();

	public MicroLibHistoryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<SearchHistoryRecord> data) {
		records = data == null ? new ArrayList<>() : new ArrayList<>(data);
		notifyDataSetChanged();
	}

	public void clear() {
		setData(null);
	}

	@Override
	public int getItemCount() {
		return records.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new RecyclerView.ViewHolder(inflater.inflate(R.layout.holder_search_history, parent, false)) {
		};
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		String keyword = records.get(position).keyword;
		((TextView) holder.itemView).setText(keyword);
		holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new SearchKeywordEvent(keyword)));
	}
}
