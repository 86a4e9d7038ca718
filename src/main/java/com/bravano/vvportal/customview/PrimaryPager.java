package com.bravano.vvportal.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The store screen's page pager. While isCanScroll is false the pager takes no swipe, so a page
 * with an inner stack keeps its touches; pages still change through setCurrentItem.
 */
public class PrimaryPager extends ViewPager {

    public boolean isCanScroll = true;

    public PrimaryPager(Context context) {
        super(context);
    }

    public PrimaryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isCanScroll && super.onTouchEvent(ev);
    }
}
