/*
 * PagerAdapter that cuts a book list into pages of itemCountPerPage books. Each page is a
 * RecyclerView grid with spanCount columns, backed by its own BigImgRVAdapter, and uses the list
 * layout or the big-image layout depending on isList. setData supplies the per-page count and
 * channelLineCount. Until it is called, every page holds one book and channelLineCount is 0.
 * refreshData replaces the books from a Series, and POSITION_NONE makes the pager rebuild all
 * pages.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BigImgRVAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class AdapterBigImg extends PagerAdapter {
    /**
     * Set only through setData and passed unchanged to each page's grid adapter.
     */
    private int channelLineCount;
    private final Activity mActivity;
    private final int spanCount;
    private final float itemWidth;
    private final float itemHeight;
    private final float itemMarginV;
    private final boolean isList;
    private final boolean isLand;
    private final boolean isBig;
    private final LayoutInflater layoutInflater;
    private float itemMarginH;
    private boolean isStore;
    private boolean isSinglePackage;
    private int itemCountPerPage;
    private final ArrayList<Book> bookList;
    private BookSetChannelClickListener channelClickListener;
    private final int groupMarginL;
    private final int groupMarginR;

    public AdapterBigImg(Activity activity, boolean isList, boolean isBig, boolean isStore, boolean screenIsLand, boolean isSinglePackage, int spanCount, float itemHeight, float itemWidth, float itemMarginV, float itemMarginH, ArrayList<Book> list,
                         BookSetChannelClickListener channelClickListener, int groupMarginL, int groupMarginR) {
        mActivity = activity;
        layoutInflater = LayoutInflater.from(activity);
        this.isLand = screenIsLand;
        this.isStore = isStore;
        this.isList = isList;
        this.spanCount = spanCount;
        // Starts at 1 so that getCount can divide before setData has been called.
        this.itemCountPerPage = 1;
        this.itemHeight = itemHeight;
        this.itemWidth = itemWidth;
        this.itemMarginV = itemMarginV;
        this.itemMarginH = itemMarginH;
        this.isSinglePackage = isSinglePackage;
        this.isBig = isBig;
        this.channelClickListener = channelClickListener;

        this.groupMarginL = groupMarginL;
        this.groupMarginR = groupMarginR;

        if (list == null) {
            bookList = new ArrayList<>();
        } else {
            bookList = list;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = createView(collection);
        // The books for this page are chosen from position and itemCountPerPage out of the full
        // list.
        ArrayList<Book> items = UITool.getViewPagerItemListByPosition(position, itemCountPerPage, bookList);
        getAndSetViews(view, items);
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        int size = bookList.size();
        // Ceiling division. With 7 books and 3 per page, 7 % 3 = 1, giving 2 + 1 = 3 pages. With 6
        // books there are exactly 2 pages. An empty list gives 0 pages, and an itemCountPerPage of
        // 0 would throw ArithmeticException.
        return size % itemCountPerPage == 0 ? size / itemCountPerPage : size / itemCountPerPage + 1;
    }

    private View createView(ViewGroup collection) {
        View view;
        if (isList)
            view = layoutInflater.inflate(R.layout.layout_big_list, collection, false);
        else
            view = layoutInflater.inflate(R.layout.layout_big_img, collection, false);
        return view;
    }

    /**
     * The bookList parameter shadows the field and holds only this page's books.
     */
    private void getAndSetViews(View view, ArrayList<Book> bookList) {
        RecyclerView rv = view.findViewById(R.id.rv_big_img);

        // Each page gets a new layout manager and adapter, so pages share no RecyclerView state.
        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);
        BigImgRVAdapter adapter = new BigImgRVAdapter(
                mActivity,
                bookList,
                isList,
                isBig,
                isStore,
                isLand,
                isSinglePackage,
                channelLineCount,
                spanCount,
                itemWidth,
                itemHeight,
                itemMarginV,
                itemMarginH,
                channelClickListener
        );

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);

        //设置左右边距
        RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) rv.getLayoutParams();
        layoutParams.setMargins(groupMarginL, 0, groupMarginR, 0);
        rv.setLayoutParams(layoutParams);
    }

    /**
     * series must be non-null. A null or empty mBooks leaves the adapter with no pages.
     */
    public void refreshData(Series series) {
        bookList.clear();
        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            bookList.addAll(series.mBooks);
        }
        notifyDataSetChanged();
    }

    /**
     * This method does not notify the pager, so the new values apply only to pages built
     * afterwards. Call it before refreshData or notifyDataSetChanged.
     */
    public void setData(int itemCountPerPage, int channelLineCount) {
        this.itemCountPerPage = itemCountPerPage;
        this.channelLineCount = channelLineCount;
    }
}
