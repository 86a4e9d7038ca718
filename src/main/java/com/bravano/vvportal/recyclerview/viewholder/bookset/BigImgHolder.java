/*
 * Binds a channel row to a ViewPager whose pages hold grids of book images, with a circle
 * indicator and a channel title bar. The constructor stores the layout measurements, truncates the
 * group margins and the indicator's top margin to whole pixels, then builds one AdapterBigImg and
 * wires the pager, indicator and this page listener. Each bindModel gives the adapter the page
 * size derived from the channel's line count and the first series, restores the saved page and
 * sizes the pager through UITool, using the list variant when isList is set. Page selections are
 * forwarded with the row position stored at the last bind.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.ChannelNameTitleBar;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterBigImg;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BigImgHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener {

    private final Activity mActivity;

    private ChannelNameTitleBar cntb;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;

    private AdapterBigImg adapter;

    /**
     * Columns per page; multiplied by channel.pageLineCount in bindModel to get the number of
     * items per page.
     */
    private final int spanCount;

    private final float itemHeight;
    private final float itemWidth;
    private final float itemMarginV;
    private final float itemMarginH;

    /**
     * Whole-pixel top margin for the indicator, applied once in setViews.
     */
    private final int indicatorMarginT;

    private final boolean isBig;
    private final boolean isList;
    private final boolean isSinglePackage;
    private final boolean isStore;
    private final boolean screenIsLand;

    private final BookSetChannelPageChangeListener channelPageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    private int groupMarginL;
    private int groupMarginR;

    /**
     * Bottom shadow size, passed to both pager-height helpers in bindModel.
     */
    private float shadowB;

    /**
     * priceHeight through btnListSize are read only in the isList branch of bindModel, where the
     * list height helper also accounts for the price, name and button sizes.
     */
    private float priceHeight;
    private float priceMargin;
    private float tvListNameMarginT;
    private float tvListNameHeight;
    private float btnListMargin;
    private float btnListSize;

    /**
     * Row position from the latest bindModel, reported with every page selection.
     */
    private int holderPosition;

    public BigImgHolder(View itemView,
                        Activity _mActivity,
                        boolean _isStore,
                        boolean _screenIsLand,
                        boolean _isList,
                        boolean _isBig,
                        boolean _isSinglePackage,
                        int _spanCount,
                        float _itemHeight,
                        float _itemWidth,
                        float _itemMarginV,
                        float _itemMarginH,
                        float _shadowB,
                        float _tvListNameMarginT,
                        float _tvListNameHeight,
                        float _btnListMargin,
                        float _btnListSize,
                        float _groupMarginL,
                        float _groupMarginR,
                        float _indicatorMarginT,
                        float _priceHeight,
                        float _priceMargin,
                        BookSetChannelPageChangeListener _channelPageSelectedListener,
                        BookSetChannelClickListener _channelClickListener) {

        super(itemView);

        mActivity = _mActivity;

        isStore = _isStore;
        screenIsLand = _screenIsLand;

        spanCount = _spanCount;

        shadowB = _shadowB;

        itemHeight = _itemHeight;
        itemWidth = _itemWidth;

        itemMarginV = _itemMarginV;
        itemMarginH = _itemMarginH;

        priceHeight = _priceHeight;
        priceMargin = _priceMargin;

        tvListNameMarginT = _tvListNameMarginT;
        tvListNameHeight = _tvListNameHeight;

        btnListMargin = _btnListMargin;
        btnListSize = _btnListSize;

        isBig = _isBig;
        isList = _isList;
        isSinglePackage = _isSinglePackage;

        channelPageSelectedListener = _channelPageSelectedListener;
        channelClickListener = _channelClickListener;

        // Float margins are cast to int and lose their fraction, e.g. 15.7f becomes 15.
        groupMarginL = (int) _groupMarginL;
        groupMarginR = (int) _groupMarginR;

        indicatorMarginT = (int) _indicatorMarginT;

        getViews(itemView);

        setViews();
    }

    private void getViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_big_img);
        indicator = itemView.findViewById(R.id.indicator_book_set_big_img);
        cntb = itemView.findViewById(R.id.cntb_big_img);
    }

    private void setViews() {

        // Built once with the fixed layout values; the page size and the books are supplied per
        // bind through setData and refreshData.
        adapter = new AdapterBigImg(mActivity,
                isList,
                isBig,
                isStore,
                screenIsLand,
                isSinglePackage,
                spanCount,
                itemHeight,
                itemWidth,
                itemMarginV,
                itemMarginH,
                null,
                channelClickListener,
                groupMarginL,
                groupMarginR);
        viewPager.setAdapter(adapter);
        // The indicator is attached after setAdapter, and this holder then listens for page
        // changes.
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        // The cast expects the indicator to sit in a RelativeLayout; only the top margin is kept,
        // while left, right and bottom are set to 0.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        lp.setMargins(0, indicatorMarginT, 0, 0);
        indicator.setLayoutParams(lp);
    }

    /**
     * pos is the row's adapter position and bigImgPosition the page to restore. A channel with no
     * series, or whose first series has no books, changes nothing except holderPosition.
     */
    public void bindModel(int pos, Channel channel, int bigImgPosition) {

        holderPosition = pos;

        // Items per page, computed before the empty checks, e.g. pageLineCount 2 with spanCount 3
        // gives 6.
        int itemCountPerPage = channel.pageLineCount * spanCount;

        if (!channel.seriesList.isEmpty()) {
            Series series = channel.seriesList.get(0);
            if(!series.mBooks.isEmpty()) {

                ArrayList<Book> books = series.mBooks;

                //set data source
                adapter.setData(itemCountPerPage, channel.pageLineCount);
                adapter.refreshData(series);
                // Restored after the adapter gets the new series, so the index is checked against
                // the refreshed page count; a changed page fires onPageSelected with the new
                // holderPosition.
                viewPager.setCurrentItem(bigImgPosition);

                // Pager height is recomputed on every bind because it depends on this channel's
                // book count and line count. Both helpers get books.size() and itemCountPerPage;
                // only the list one also takes the store flag and the name, button and price
                // sizes.
                if(isList) {

                    UITool.setListVpHeight(isStore,
                            viewPager,
                            books.size(),
                            channel.pageLineCount,
                            spanCount,
                            itemCountPerPage,
                            itemHeight,
                            itemMarginV,
                            shadowB,
                            tvListNameMarginT,
                            tvListNameHeight,
                            btnListMargin,
                            btnListSize,
                            priceHeight,
                            priceMargin);

                } else {
                    //set vp height
                    UITool.setVpHeight(viewPager,
                            books.size(),
                            channel.pageLineCount,
                            spanCount,
                            itemCountPerPage,
                            itemHeight,
                            itemMarginV,
                            shadowB);
                }

                // Unlike the cover row, there is no single-book case here: the title bar always
                // goes through this helper, and the indicator then gets the per-page count, e.g.
                // 6.
                UITool.setBookSetChannelNameVisible(channel.showInClient, channel.name, cntb, false);

                //indicator
                UITool.setIndicatorVisible(books, indicator, itemCountPerPage, true);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Reports the new page with the row it belongs to, so the owner can store it and pass it
        // back as bigImgPosition.
        channelPageSelectedListener.onPageSelected(position, holderPosition);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
