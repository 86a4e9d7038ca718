/*
 * Shows a flat list of SpecialFilter entries as two kinds of rows: entries with level 1 become
 * year headers and all others become month chips. setFilters copies the given entries into its own
 * list and redraws. getItemViewType picks the row kind, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder binds by the holder's class.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.SpecialFilter;
import com.bravano.vvportal.recyclerview.viewholder.SpecialFilterMonthHolder;
import com.bravano.vvportal.recyclerview.viewholder.SpecialFilterYearHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel of a course's lessons: a group header (view type 1, a year) over its chips
 * (view type 0, its months).
 */
public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final LayoutInflater inflater;
	/**
	 * The adapter's own copy of the entries; later edits to the caller's list do not show here.
	 */
	private final List<SpecialFilter> filters = new ArrayList<>();

	public FilterAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setFilters(List<SpecialFilter> list) {
		filters.clear();
		// A null list leaves the panel empty rather than failing.
		if (list != null) filters.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Any level other than 1, such as 0 or 2, falls to the month chip type.
		return filters.get(position).level == 1 ? 1 : 0;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (viewType == 1) {
			return new SpecialFilterYearHolder(inflater.inflate(R.layout.holder_special_detail_filter_year, parent, false));
		}
		return new SpecialFilterMonthHolder(inflater.inflate(R.layout.holder_special_detail_filter_month, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// Tests the holder's class instead of the view type; the two agree because
		// onCreateViewHolder makes a year holder only for type 1.
		if (holder instanceof SpecialFilterYearHolder) {
			((SpecialFilterYearHolder) holder).bind(filters.get(position));
		} else {
			((SpecialFilterMonthHolder) holder).bind(filters.get(position));
		}
	}

	@Override
	public int getItemCount() {
		return filters.size();
	}
}
