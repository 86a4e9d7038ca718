package com.bravano.vvportal.search.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Footer row at the end of the results list. A tap posts a SearchMoreEvent, and
 * ViewerSearchFragment.onSearchMoreClick answers it by appending the next block of results.
 */
public class ViewerSearchHolderFooter extends RecyclerView.ViewHolder implements View.OnClickListener {
    @BindView(R.id.tv_viewer_search_empty_result)
    TextView tv;

    /**
     * The query is fixed when the footer is created, so a new query needs a new footer holder.
     */
    private final String query;

    public ViewerSearchHolderFooter(View v, boolean scrollToMore, String query) {
        super(v);

        this.query = query;

        ButterKnife.bind(this, v);

        // When scrollToMore is false, the text stays as the layout sets it.
        if (scrollToMore)
            tv.setText(R.string.s0023);

        v.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        //request more results for the query
        EventBus.getDefault().post(new SearchMoreEvent(query));
    }
}
