/*
 * Shows the books of a package, the channel's first series, as pages in a ViewPager with an
 * indicator, plus an action button that can request buying the whole series. The grid size is
 * fixed at construction: 6 books in 3 columns on a pad in landscape, otherwise 4 in 2. bindModel
 * refreshes the adapter, restores the saved page and stores both the series and the button type
 * returned by UITool.setPackageBtnAction; onClick then uses both. Page changes are forwarded with
 * the row position from the last bind.
 */
package com.bravano.vvportal.recyclerview.viewholder.bookset;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.entity.Channel;
import com.bravano.vvportal.entity.Series;
import com.bravano.vvportal.interfaces.BookSetChannelClickListener;
import com.bravano.vvportal.interfaces.BookSetChannelPageChangeListener;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.viewpager.adapter.AdapterPackageContent;
import com.viewpagerindicator.CirclePageIndicator;

public class BookPackageContentHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private final Activity mActivity;

    private final BookSetChannelPageChangeListener pageSelectedListener;
    private final BookSetChannelClickListener channelClickListener;

    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImageView btnAction;

    private AdapterPackageContent adapter;

    private final float packageBookWidth;
    private final float packageBookHeight;
    private final float packageGroupHeight;
    private final float packageGroupWidth;

    private final boolean screenIsLand;
    private final float packagePadBtnMargin;
    private final float marginH;
    private final float marginB;
    private final int bookCountPerPage;
    private final int spanCount;

    private int holderPosition;
    /**
     * Button type from the last bind with books; onClick acts only on 2.
     */
    private int btnActionType;

    private Series series;

    public BookPackageContentHolder(View itemView,
                                    Activity mActivity,
                                    boolean screenIsLand,
                                    BookSetChannelPageChangeListener pageSelectedListener,
                                    BookSetChannelClickListener channelClickListener,
                                    float packageBookWidth,
                                    float packageBookHeight,
                                    float packageGroupHeight,
                                    float packageGroupWidth,
                                    float packagePadBtnMargin,
                                    float marginH,
                                    float marginB) {

        super(itemView);

        this.mActivity = mActivity;
        this.pageSelectedListener = pageSelectedListener;
        this.channelClickListener = channelClickListener;
        this.packageBookWidth = packageBookWidth;
        this.packageBookHeight = packageBookHeight;
        this.packageGroupHeight = packageGroupHeight;
        this.packageGroupWidth = packageGroupWidth;
        this.screenIsLand = screenIsLand;
        this.packagePadBtnMargin = packagePadBtnMargin;
        this.marginH = marginH;
        this.marginB = marginB;

        // Starts at 2, the type onClick acts on; until a bind supplies a series with books,
        // onClick does nothing because of its series check.
        btnActionType = 2;

        // Both conditions must hold, so a pad in portrait gets the phone grid of 4 books in 2
        // columns.
        if(MyApplication.instance.isPad && screenIsLand) {
            bookCountPerPage = 6;
            spanCount = 3;
        }else {
            bookCountPerPage = 4;
            spanCount = 2;
        }

        getViews(itemView);
        setViews();
    }

    private void getViews(View itemView) {
        viewPager = itemView.findViewById(R.id.vp_book_package);
        indicator = itemView.findViewById(R.id.indicator_book_set_book_package);
        btnAction = itemView.findViewById(R.id.btn_book_package_action);
    }

    private void setViews() {
        // One adapter per holder, built with the fixed grid size and measurements; each bind
        // supplies the series through refreshData.
        adapter = new AdapterPackageContent(mActivity,
                screenIsLand,
                bookCountPerPage,
                spanCount,
                packageBookWidth,
                packageBookHeight,
                null,
                marginH,
                marginB,
                packageGroupWidth,
                channelClickListener);
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);

        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        // Pager height is fixed once from packageGroupHeight, truncated to whole pixels.
        lp.height = (int) packageGroupHeight;
        viewPager.setLayoutParams(lp);

        // Only on pads is the button's right margin replaced with the supplied value.
        if(MyApplication.instance.isPad) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnAction.getLayoutParams();
            layoutParams.rightMargin = (int) packagePadBtnMargin;
            btnAction.setLayoutParams(layoutParams);
        }

        btnAction.setOnClickListener(this);
    }

    public void bindModel(int pos, Channel channel, int packageContentPosition) {

        holderPosition = pos;
        // Cleared first so that a channel with no series leaves onClick nothing to pay for, rather
        // than the previous row's package.
        series = null;

        if (!channel.seriesList.isEmpty()) {
            series = channel.seriesList.get(0);
            //books
            if(!series.mBooks.isEmpty()) {
                adapter.refreshData(series);
                // Restored after refreshData so the saved index is checked against the new pages;
                // a changed page fires onPageSelected with the holderPosition set above.
                viewPager.setCurrentItem(packageContentPosition);

                //indicator
                UITool.setIndicatorVisible(series.mBooks, indicator, bookCountPerPage, false);

                //set action btn
                btnActionType = UITool.setPackageBtnAction(series, btnAction);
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

    @Override
    public void onClick(View v) {
        // Only type 2 acts, and only with a bound series that has books; the pay request carries
        // the series id, 2, then -1, the series name and ids, and the series thumbnail as its
        // image.
        switch (btnActionType) {
            case 2:
                if (series == null || series.mBooks.isEmpty()) {
                    break;
                }
                //回调到activity判断登录后再购买
                channelClickListener.onClickToPay(series.id, 2, -1, series.name, series.companyIdentifier, series.identifier, series.companyId, series.thumb);
                break;
            default:
                break;
        }
    }
}
