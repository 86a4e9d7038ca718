/*
 * Binds one channel row of a RecyclerView to a paged ViewPager of book covers, with a circle page
 * indicator and a channel title bar. The constructor finds the three views, builds the pager
 * adapter once, sizes the pager to the supplied height and, for multi-book layouts, sets the row's
 * bottom margin. bindModel later feeds the first series' books into that same adapter each time
 * the holder is recycled. Page changes go back through the page-change listener with the row
 * position stored by the latest bindModel, so the owner can remember each row's page and pass it
 * back as bigCoverPosition.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBigCover;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigCoverHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener{
    private final Activity mActivity;

    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ChannelNameTitleBar cntb;

    private AdapterBigCover adapter;

    /**
     * Fixed at construction: when true, bindModel hides the title bar and setViews leaves the
     * row's bottom margin untouched.
     */
    private final boolean isSingleBook;
    private boolean isStore;
    private boolean isSinglePackage;
    private float ivRealHeight;
    private float ivRealWidth;
    private float vpRealHeight;
    private final float globalMarginVSubtractShadow;

    /**
     * Adapter position from the most recent bindModel; onPageSelected reports it so page events
     * from a recycled holder are credited to the row it shows now.
     */
    private int holderPosition;

    public BigCoverHolder(View itemView,
                          Activity mActivity,
                          boolean isStore,
                          boolean isSingleBook,
                          boolean isSinglePackage,
                          BookSetChannelPageChangeListener pageSelectedListener,
                          BookSetChannelClickListener channelClickListener,
                          float ivRealHeight,
                          float ivRealWidth,
                          float vpRealHeight,
                          float globalMarginVSubtractShadow) {

        super(itemView);

        this.mActivity = mActivity;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;

        this.isStore = isStore;
        this.isSingleBook = isSingleBook;
        this.isSinglePackage = isSinglePackage;

        this.ivRealHeight = ivRealHeight;
        this.ivRealWidth = ivRealWidth;
        this.vpRealHeight = vpRealHeight;
        this.globalMarginVSubtractShadow = globalMarginVSubtractShadow;

        // Views must be found first, because setViews dereferences viewPager, indicator and the
        // item view's layout params.
        getViews(itemView);

        setViews(itemView);
    }

    private void getViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_book_set_big_cover);
        indicator = itemView.findViewById(R.id.indicator_book_set_big_cover);
        cntb = itemView.findViewById(R.id.cntb_big_cover);
    }

    private void setViews(View itemView) {

        // One adapter is built per holder and reused across binds; its books arrive later through
        // refreshData in bindModel.
        adapter = new AdapterBigCover(mActivity, isSinglePackage, isStore, ivRealWidth, ivRealHeight, null, channelClickListener);
        viewPager.setAdapter(adapter);
        // The indicator is attached only after the pager has its adapter, then this holder
        // registers for page events.
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        //vp height
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // The float height is truncated to whole pixels, e.g. 412.8f becomes 412.
        lp.height = (int) vpRealHeight;
        viewPager.setLayoutParams(lp);

        //bottom margin
        if(!isSingleBook) {
            // The cast expects the item view to be laid out by a RecyclerView; the margin is set
            // once per holder, not on every bind.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.bottomMargin = (int) globalMarginVSubtractShadow;
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * pos is the row's adapter position and bigCoverPosition the page to restore. A channel with
     * no series, or whose first series has no books, leaves the adapter, title bar and indicator
     * as an earlier bind left them.
     */
    public void bindModel(int pos, Channel channel, int bigCoverPosition) {

        holderPosition = pos;

        if (!channel.seriesList.isEmpty()) {
            Series series = channel.seriesList.get(0);
            if(!series.mBooks.isEmpty()) {
                ArrayList<Book> books = series.mBooks;

                adapter.refreshData(books);
                // Called after refreshData so the saved page exists in the refreshed adapter; if
                // the page changes this fires onPageSelected, which already sees the new
                // holderPosition.
                viewPager.setCurrentItem(bigCoverPosition);
                if (isSingleBook) {
                    cntb.setVisibility(View.GONE);
                } else {
                    UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);
                }
                // A per-page count of 1 is passed, one book per indicator page, e.g. 5 books count
                // as 5 pages.
                UITool.setIndicatorVisible(books, indicator, 1, true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        pageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
