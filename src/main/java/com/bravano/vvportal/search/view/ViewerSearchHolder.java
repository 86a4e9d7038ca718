/*
 * Row for one search hit that shows the hit's text and page number. A tap posts a
 * SearchResultEvent with the bound result over EventBus, and
 * ViewerSearchFragment.onSearchResultClick receives it on the main thread to mark the hit and turn
 * to its page.
 */
package com.bravano.vvportal.search.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.search.model.SearchResult;

import org.greenrobot.eventbus.EventBus;

public class ViewerSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.tv_viewer_search_item_pageNo)
    public TextView tvPageNo;

    @BindView(R.id.tv_viewer_search_item_prefix)
    public TextView tvResult;

    /**
     * Holders are recycled, so a click always posts whichever result was bound last.
     */
    private SearchResult result;

    public ViewerSearchHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public void bindResult(SearchResult result) {
        this.result = result;
        tvResult.setText(result.content);
        // The page number is converted to a String because setText with an int would treat it as a
        // resource id.
        tvPageNo.setText(String.valueOf(result.pageNo));
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new SearchResultEvent(result));
    }
}
