/*
 * Holds the row shown for an empty search result and binds its TextView on construction.
 */
package com.bravano.vvportal.epubx.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.search.model.SearchItem;

public class XSearchEmptyHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_epubx_search_empty_result)
    public TextView mTtvResult;

    public XSearchEmptyHolder(final View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * An empty string changes nothing, so a reused holder keeps its earlier text and visibility.
     * Otherwise the string passes through SearchItem, and its display text is shown.
     */
    public void bind(String str) {
        if (!str.isEmpty()) {
            SearchItem searchItem = new SearchItem(str);

            mTtvResult.setText(searchItem.getDisplayText());
            mTtvResult.setVisibility(View.VISIBLE);
        }
    }
}
