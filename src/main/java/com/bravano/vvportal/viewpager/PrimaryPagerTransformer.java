package com.bravano.vvportal.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth transition of the store's primary pager. The pager draws in reverse order, so the left
 * page lies on top: it slides away normally while the right page waits underneath in place,
 * fading and growing in. Pages out of view are reset.
 */
public class PrimaryPagerTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= 0f || position >= 1f) {
            // The page on top (or at rest, or off screen) keeps the default slide.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // The page underneath: held in place against the slide, fading and scaling in.
            page.setAlpha(1f - position);
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
