/*
 * PagerAdapter that cuts a package's book list into pages of bookCountPerPage books. Each page is
 * a RecyclerView grid with spanCount columns, backed by a new BookSetPackageContentRVAdapter, and
 * its width is forced to the group width. The series field is set only by refreshData and is
 * passed to every page adapter, so pages built before the first refreshData receive a null series.
 * getItemPosition returns POSITION_NONE, so each refresh rebuilds all pages with the new books and
 * series.
 */
package com.bravano.vvportal.viewpager.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Book;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.recyclerview.adapter.bookset.BookSetPackageContentRVAdapter;
import com.bravano.vvportal.tools.UITool;

import java.util.ArrayList;

public class AdapterPackageContent extends PagerAdapter {
    private final float bookWidth;
    private final float bookHeight;
    private final float groupWidth;
    private final int bookCountPerPage;
    private final float marginH;
    private final float marginB;
    private boolean isLand;
    private final int spanCount;
    private final Activity mActivity;

    private final LayoutInflater layoutInflater;
    private final ArrayList<Book> bookList;
    private final BookSetChannelClickListener channelClickListener;
    private Series series;

    /**
     * @param list                        : 课程列表
     * @param marginH                     : 横向间距
     * @param marginB                     ： 纵向间距
     * @param packageGroupWidth           ： 组宽度
     */
    public AdapterPackageContent(Activity activity, boolean screenIsLand, int bookCountPerPage, int spanCount, float bookWidth, float bookHeight, ArrayList<Book> list, float marginH, float marginB, float packageGroupWidth,
                                 BookSetChannelClickListener channelClickListener) {
        layoutInflater = LayoutInflater.from(activity);
        mActivity = activity;
        isLand = screenIsLand;
        this.marginH = marginH;
        this.marginB = marginB;
        this.bookWidth = bookWidth;
        this.bookHeight = bookHeight;
        this.spanCount = spanCount;
        this.bookCountPerPage = bookCountPerPage;
        this.groupWidth = packageGroupWidth;
        this.channelClickListener = channelClickListener;

        if (list == null) {
            bookList = new ArrayList<>();
        } else {
            bookList = list;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View view = createView(collection);
        // The books for this page are chosen from position and bookCountPerPage out of the full
        // list.
        ArrayList<Book> items = UITool.getViewPagerItemListByPosition(position, bookCountPerPage, bookList);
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
        // Ceiling division. 10 books at 4 per page give 2 full pages plus 1 partial page, so 3
        // pages. An empty list gives 0 pages.
        return size % bookCountPerPage == 0 ? size / bookCountPerPage : size / bookCountPerPage + 1;
    }

    private View createView(ViewGroup collection) {
        View view = layoutInflater.inflate(R.layout.layout_package_content_page, collection, false);
        return view;
    }

    private void getAndSetViews(View view, ArrayList<Book> items) {
        RecyclerView rv = view.findViewById(R.id.rv_package_content);

        GridLayoutManager glManager = new GridLayoutManager(MyApplication.instance, spanCount);
        BookSetPackageContentRVAdapter adapter = new BookSetPackageContentRVAdapter(
                mActivity,
                items,
                isLand,
                spanCount,
                bookWidth,
                bookHeight,
                marginH,
                marginB,
                series,
                channelClickListener
        );

        rv.setHasFixedSize(true);
        rv.setLayoutManager(glManager);
        rv.setAdapter(adapter);

        // Only the width is overridden, truncated to int. The height comes from the layout.
        ViewGroup.LayoutParams layoutParams = rv.getLayoutParams();
        layoutParams.width = (int) groupWidth;
        rv.setLayoutParams(layoutParams);
    }

    /**
     * The series is stored before notifyDataSetChanged, so the rebuilt pages receive it. The
     * series must be non-null, and a null or empty mBooks leaves no pages.
     */
    public void refreshData(Series series) {
        bookList.clear();
        this.series = series;
        if (series.mBooks != null && !series.mBooks.isEmpty()) {
            bookList.addAll(series.mBooks);
        }

        notifyDataSetChanged();
    }
}
