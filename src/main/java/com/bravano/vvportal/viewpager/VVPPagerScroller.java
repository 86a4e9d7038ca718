package com.bravano.vvportal.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller put into a ViewPager in place of its own, so the page animation takes mScrollDuration
 * milliseconds whatever duration the pager asks for (0 jumps at once).
 */
public class VVPPagerScroller extends Scroller {

    public int mScrollDuration = 400;

    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // The same quintic ease-out ViewPager uses for its own scroller.
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public VVPPagerScroller(Context context) {
        super(context, sInterpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, mScrollDuration);
    }
}
