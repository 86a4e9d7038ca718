/*
 * Shows one series as a titled block that holds a nested vertical list of books. The constructor
 * binds the title bar and the list, then builds a SeriesBookAdapter from the two flags it was
 * given. bindSeries later fills the title bar, styles the block and hands the adapter at most
 * maxCount books from the series' first source. Tapping the title bar's more control posts a
 * SeriesMoreClickEvent with the series last passed to bindSeries and the divider flag.
 */
package com.bravano.vvportal.recyclerview.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.customview.ChannelTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.BookSource;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.event.SeriesMoreClickEvent;
import com.bravano.vvportal.recyclerview.adapter.series.SeriesBookAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChannelSeriesMoreButtonHolder extends RecyclerView.ViewHolder {
    private final View itemView;
    private final boolean showMoreButton;
    private final boolean showDivider;
    private SeriesBookAdapter adapter;
    /**
     * Set by bindSeries and read by onMoreClick; it is null until the first bind.
     */
    private CateRequest series;

    @BindView(R.id.rv_special_column)
    public RecyclerView rv;

    @BindView(R.id.ctb_special_column)
    public ChannelTitleBar ctb;

    public ChannelSeriesMoreButtonHolder(View itemView, Context context, boolean showMoreButton, boolean showDivider) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.itemView = itemView;
        this.showMoreButton = showMoreButton;
        this.showDivider = showDivider;
        initViews(context);
    }

    private void onMoreClick() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new SeriesMoreClickEvent(series, showDivider));
    }

    /**
     * Uses the views found by ButterKnife.bind, so the constructor calls it only after binding.
     */
    private void initViews(Context context) {
        adapter = new SeriesBookAdapter(context, showMoreButton, showDivider);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);

        ctb.setChannelTitleMoreClickListener(() -> onMoreClick());
    }

    public void bindSeries(int position, CateRequest series) {
        this.series = series;
        List<BookSource> sourceList = series.sources;
        // With no sources, or no books in the first source, nothing here is updated and the views
        // keep what an earlier bind set.
        if (sourceList != null && !sourceList.isEmpty()) {
            BookSource bookSource = sourceList.get(0);
            List<Book> bookList = bookSource.books;
            if (bookList != null && !bookList.isEmpty()) {
                // Example: maxCount 4 with 6 books gives true, the title bar is told so, and only
                // 4 books are handed on. maxCount 6 with 6 books gives false, and all 6 go to the
                // adapter.
                boolean isOverMax = series.maxCount < bookList.size();
                ColumnUtils.setTitleBar(series.title, series.titleType, series.titleStyle, ctb, isOverMax);
                ColumnUtils.setSeriesView(itemView, series);
                // Only the first maxCount books are shown when there are more
                if (isOverMax) {
                    List<Book> list = new ArrayList<>();
                    for (int i = 0; i < series.maxCount; i++) list.add(bookList.get(i));
                    adapter.setData(list, series);
                } else {
                    adapter.setData(bookList, series);
                }
            }
        }
    }
}
