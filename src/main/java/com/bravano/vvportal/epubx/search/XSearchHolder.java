/*
 * Shows one search hit in a list row: bindResult writes the result text and a chapter label, and
 * keeps the hit's href and page index. A tap on the row posts a SearchJumpEvent built from those
 * kept values to the default EventBus. The bind overwrites all three fields, so a recycled row
 * jumps to the item it last showed.
 */
package com.bravano.vvportal.epubx.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.epubx.event.SearchJumpEvent;
import com.bravano.vvportal.epubx.search.model.SearchItem;

import org.greenrobot.eventbus.EventBus;

public class XSearchHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    @BindView(R.id.tv_epubx_search_chapter)
    public TextView mTvChapter;
    @BindView(R.id.tv_epubx_search_result)
    public TextView mTtvResult;

    private String href = "";
    private int pageIndex = 0;
    private String chapterName = "";

    public XSearchHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public void bindResult(SearchItem item) {
        mTtvResult.setText(item.getResult());

        href = item.getHref();
        pageIndex = item.getPageIndex();
        chapterName = item.getChapterName();

        // An empty chapter name falls back to the fixed prefix plus the page index, so pageIndex 4
        // shows the prefix followed by 4. getChapterName must not return null, since isEmpty would
        // then throw.
        if (!chapterName.isEmpty()) {
            mTvChapter.setText(chapterName);
        } else {
            mTvChapter.setText("章节" + pageIndex);
        }
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(new SearchJumpEvent(pageIndex, href));
    }
}
