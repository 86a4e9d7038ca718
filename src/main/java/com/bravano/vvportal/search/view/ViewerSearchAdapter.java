/*
 * Feeds the search panel's list from three values: a result list, the current query and a more
 * flag. setResults starts a new search's rows, appendResults adds the next page of them and clear
 * empties the panel; each one redraws the whole list. The row count and view types follow from
 * these three values. A query with no result gives a single empty row; otherwise a footer row
 * follows the results while more are left.
 */
package com.bravano.vvportal.search.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravano.vvportal.R;
import com.bravano.vvportal.search.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the search panel: the results shown so far, then a "more" row while more results are
 * left. A search with no result shows one row saying so.
 */
public class ViewerSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_RESULT = 0;
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_FOOTER = 2;

    private final LayoutInflater inflater;
    private final List<SearchResult> results = new ArrayList<>();
    private String query;
    private boolean hasMore;

    public ViewerSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows. hasMore adds the "more" row.
     */
    public void setResults(List<SearchResult> data, String query, boolean hasMore) {
        results.clear();
        if (data != null) results.addAll(data);
        this.query = query;
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * Adds rows after those shown and returns how many results are shown now.
     */
    public int appendResults(List<SearchResult> data, String query, boolean hasMore) {
        // Returns the new total: 20 shown and 10 added give 30.
        if (data != null) results.addAll(data);
        this.query = query;
        this.hasMore = hasMore;
        notifyDataSetChanged();
        return results.size();
    }

    public void clear() {
        results.clear();
        // A null query keeps isEmptyResult false, so a cleared panel shows no rows at all rather
        // than the empty row.
        query = null;
        hasMore = false;
        notifyDataSetChanged();
    }

    private boolean isEmptyResult() {
        return results.isEmpty() && query != null && !query.isEmpty();
    }

    @Override
    public int getItemCount() {
        // The empty row replaces everything, footer included, even when hasMore is set.
        if (isEmptyResult()) return 1;
        return results.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmptyResult()) return TYPE_EMPTY;
        // The only position past the results is the footer, at results.size().
        if (position >= results.size()) return TYPE_FOOTER;
        return TYPE_RESULT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            View v = inflater.inflate(R.layout.viewer_item_search_empty_pdf, parent, false);
            return new ViewerSearchHolderEmpty(v);
        } else if (viewType == TYPE_FOOTER) {
            View v = inflater.inflate(R.layout.viewer_item_search_footer_pdf, parent, false);
            return new ViewerSearchHolderFooter(v, true, query);
        }
        View v = inflater.inflate(R.layout.viewer_item_search_result_pdf, parent, false);
        return new ViewerSearchHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only result rows and the empty row take data on bind; the footer keeps the query it got
        // when it was created.
        if (holder instanceof ViewerSearchHolder) {
            ((ViewerSearchHolder) holder).bindResult(results.get(position));
        } else if (holder instanceof ViewerSearchHolderEmpty) {
            ((ViewerSearchHolderEmpty) holder).bindQuery(query);
        }
    }
}
