/*
 * Shows one dot view per real banner item and marks the dot for the current page.
 * setViewPagerAdapter must come before refreshIndicator or setSelectedPosition, since both read
 * the adapter. refreshIndicator rebuilds the dots from getRealCount. setSelectedPosition maps a
 * pager position to a real index through getRealPosition and gives that dot the selected drawable.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bravano.vvportal.R;

import java.util.ArrayList;

public class BigBannerIndicator extends LinearLayout {

    /**
     * Holds the same views added as children, in order, so index i is the dot for real item i.
     */
    ArrayList<View> itemList = new ArrayList<>();
    private BigBannerViewPagerAdapter adapter;

    private final LayoutInflater inflater;
    private final Context context;

    public BigBannerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater=LayoutInflater.from(context);
        this.context = context;
    }

    public void refreshIndicator(){
        final int count = adapter.getRealCount();
        removeAllViews();
        itemList.clear();

        // With no real items the indicator is left empty.
        if(count==0) return;
        for(int i=0 ; i<count ; i++){
            View v=inflater.inflate(R.layout.item_big_banner_indicator, this, false);
            addView(v);
            itemList.add(v);
        }
    }

    public void setSelectedPosition(int bigBannerPosition) {
        int realPosition = adapter.getRealPosition(bigBannerPosition);
        int size = itemList.size();
        View v;

        Resources res = context.getResources();

        for (int i=0 ; i<size ;i++) {
            v = itemList.get(i);
            // An index that matches no dot leaves every dot unselected.
            if (i == realPosition) {
                v.setBackground(res.getDrawable(R.drawable.pager_indicator_selected));
            } else {
                v.setBackground(res.getDrawable(R.drawable.pager_indicator));
            }
        }
    }

    public void setViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        this.adapter = adapter;
    }
}
