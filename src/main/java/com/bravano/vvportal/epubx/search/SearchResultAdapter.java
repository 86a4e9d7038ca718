/*
 * Backs the search results list: setResults replaces the hits and records that a search ran,
 * addResults adds hits at either end, and clear returns to the unsearched state. With no hits the
 * adapter shows nothing before a search and one no-result row (view type 1) after it; otherwise it
 * shows one row per hit.
 */
package com.bravano.vvportal.epubx.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.search.model.SearchItem;

import java.util.ArrayList;

/** The search hits in book order; with none, one row saying so. */
public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final LayoutInflater inflater;
	private final Context context;
	private final ArrayList<SearchItem> results = new ArrayList<>();
	private boolean searched;

	public SearchResultAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public ArrayList<SearchItem> getResults() {
		return results;
	}

	/**
	 * keyword is not used; searched turns true even for an empty list, which brings up the
	 * no-result row.
	 */
	public void setResults(ArrayList<SearchItem> list, String keyword) {
		results.clear();
		results.addAll(list);
		searched = true;
		notifyDataSetChanged();
	}

	public void addResults(boolean previous, ArrayList<SearchItem> list) {
		// previous puts the hits in front, otherwise at the back; book order holds only if callers
		// pass hits from the matching side.
		results.addAll(previous ? 0 : results.size(), list);
		notifyDataSetChanged();
	}

	public void clear() {
		results.clear();
		searched = false;
		notifyDataSetChanged();
	}

	/**
	 * Takes the first hit's chapter page, and getEndChapter takes the last hit's, so both rely on
	 * that order; each returns 0 when there are no hits.
	 */
	public int getStartChapter() {
		return results.isEmpty() ? 0 : results.get(0).getPageIndex();
	}

	public int getEndChapter() {
		return results.isEmpty() ? 0 : results.get(results.size() - 1).getPageIndex();
	}

	@Override
	public int getItemViewType(int position) {
		return results.isEmpty() ? 1 : 0;
	}

	@Override
	public int getItemCount() {
		return results.isEmpty() ? (searched ? 1 : 0) : results.size();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return viewType == 1 ? new XSearchEmptyHolder(inflater.inflate(R.layout.holder_epubx_search_empty, parent, false))
				: new XSearchHolder(inflater.inflate(R.layout.holder_epubx_search, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof XSearchHolder) ((XSearchHolder) holder).bindResult(results.get(position));
		else ((XSearchEmptyHolder) holder).bind(context.getString(R.string.epubx_search_no_result));
	}
}
