/*
 * A ViewPager that advances banner pages on its own every 4000 ms through a self-reposting
 * GalleryRunnable. It pauses while a finger is down and resumes on release or cancel.
 * PageChangeListener works out the direction of the user's last drag from scroll offsets, and
 * setNextPage steps one page that way, jumping back near the adapter's HALF_SIZE from edge
 * positions. setMyViewPagerAdapter must be called before the gallery runs, because setNextPage
 * reads the adapter.
 */
package com.bravano.vvportal.customview.bigbannerpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.MyApplication;

public class BigBannerViewPager extends ViewPager {
    public boolean isScrolling;
    /**
     * True makes auto-advance move to higher positions and false to lower ones; it is set from the
     * user's last drag.
     */
    public boolean scrollOrientationRTL = true;
    public int lastOffset;
    private final Handler handler = new Handler();

    private GalleryRunnable galleryRunnable;

    private BigBannerViewPagerAdapter adapter;



    public BigBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopGallery();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                startGallery();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    public void setMyViewPagerAdapter(BigBannerViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean setNextPage() {
        boolean status = false;

        // While MyApplication reports a refresh, no page change is made, but returning true keeps
        // the runnable rescheduling.
        if (!MyApplication.instance.recOrHomePageRefreshing) {
            int realCount = adapter.getRealCount();
            int halfSize = adapter.HALF_SIZE;

            // With no real items false is returned, which ends the GalleryRunnable chain.
            if(realCount != 0){
                int position = setPosition(realCount, halfSize);
                setCurrentItem(position);
                status = true;
            }
        } else {
            status = true;
        }
        return status;
    }

    /**
     * For example, with halfSize 500 and RTL, a current position of 999 gives 500, 0 gives 501 and
     * 40 gives 41. Without RTL they give 498, 499 and 39.
     */
    private int setPosition(int realCount, int halfSize) {
        int currentPosition = getCurrentItem();
        int position;

        if (scrollOrientationRTL) {
            if (currentPosition == 999) {
                position =  halfSize;
            }
            else if (currentPosition <= 0){
                position = halfSize + 1;
            }
            else {
                position = currentPosition + 1;
            }
        } else {
            if (currentPosition == 999) {
                position =  halfSize - 2;
            }
            else if (currentPosition <= 0) {
                position = halfSize - 1;
            }
            else {
                position = currentPosition - 1;
            }
        }
        return position;
    }

    public void startGallery() {
        removeGalleryRunnable();
        galleryRunnable = new GalleryRunnable();
        // The earlier runnable is cancelled first, so only one chain of 4000 ms steps runs at a
        // time.
        handler.postDelayed(galleryRunnable, 4000);
    }

    public void stopGallery() {
        removeGalleryRunnable();
    }

    private void removeGalleryRunnable() {
        if (galleryRunnable != null) {
            // The runnable reposts itself through the view's own postDelayed, not this handler, so
            // the isStop flag is what halts those later runs.
            galleryRunnable.isStop = true;
            if (handler != null){
                handler.removeCallbacks(galleryRunnable);
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    public static abstract class PageChangeListener implements OnPageChangeListener{
        private final BigBannerViewPager mPager;

        public PageChangeListener(BigBannerViewPager mPager){
            this.mPager = mPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mPager.isScrolling) {
                // While dragging, an offset that grows, or a first offset after 0, counts as
                // right-to-left, and auto-advance then follows that direction.
                mPager.scrollOrientationRTL = mPager.lastOffset == 0 || mPager.lastOffset < positionOffsetPixels;
            }
            mPager.lastOffset = positionOffsetPixels;
        }

        @Override
        public void onPageSelected(int position) {
            onBigBannerPageSelected(position);
        }

        public abstract void onBigBannerPageSelected(int position);

        @Override
        public void onPageScrollStateChanged(int state) {
            // State 1 is ViewPager's dragging state, so direction is only sampled while the user
            // drags.
            mPager.isScrolling = state == 1;
        }
    }

    class GalleryRunnable implements Runnable {
        public boolean isStop = false;

        @Override
        public void run() {
            if (!isStop) {
                if (setNextPage()) {
                    // Reposts only when setNextPage returns true, so an empty adapter ends the
                    // cycle until startGallery is called again.
                    postDelayed(this, 4000);
                }
            }
        }
    }

}
