/*
 * Static helpers that slide a toolbar panel in from the left or out to the left over 200 ms and
 * set its visibility. The "more" variants also swap the footer button icons.
 */
package com.bravano.vvportal.viewer.pdfviewer.toolbar;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bravano.vvportal.R;

public class ViewerAnimationTool {

    /**
     * 展示设置bar
     *
     * @param moreBar 要展示的view
     */
    public static void showSettingBar(View moreBar, boolean withAnim) {
        moreBar.setVisibility(View.VISIBLE);

        if (withAnim) {
            int width = moreBar.getWidth();
            float viewLeftX = moreBar.getX();
            // Starting at -(x + width) puts the view's right edge at its parent's left edge. For
            // example, x 40 and width 300 start the slide at -340, fully off-screen.
            startTranslationAnim(moreBar, -(viewLeftX + width), 0, 200, new DecelerateInterpolator());
        }
    }


    /**
     * 隐藏设置otherSettingBar
     *
     * @param moreBar 要隐藏的view
     */
    public static void hideSettingBar(View moreBar, boolean withAnim) {

        int visibility = moreBar.getVisibility();
        // Only a bar that is visible now slides out. The view is made invisible right after, and
        // Android still draws a view while its animation runs, so the slide stays visible.
        if (withAnim && (visibility != View.INVISIBLE && visibility != View.GONE)) {

            int width = moreBar.getWidth();
            float viewLeftX = moreBar.getX();

            startTranslationAnim(moreBar, 0, -(viewLeftX + width), 200, new AccelerateInterpolator());
        }

        moreBar.setVisibility(View.INVISIBLE);
    }


    /**
     * 显示更多Bar
     *
     * @param moreBar 要显示的view
     */
    public static void showMoreBar(View moreBar, boolean withAnim, ImageView btnFooterMore, ImageView btnFooterMenu) {
        moreBar.setVisibility(View.VISIBLE);

        if (withAnim) {
            int width = moreBar.getWidth();
            float viewLeftX = moreBar.getX();
            // Same slide-in as showSettingBar. It also marks the more icon as selected and resets
            // the menu icon, since the two panels do not stay open together.
            startTranslationAnim(moreBar, -(viewLeftX + width), 0, 200, new DecelerateInterpolator());
        }

        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more_selected);
        btnFooterMenu.setImageResource(R.mipmap.viewer_btn_footer_menu);
    }


    /**
     * 隐藏更多bar
     *
     * @param moreBar 要隐藏的view
     */
    public static void hideMoreBar(View moreBar, boolean withAnim, ImageView btnFooterMore) {

        int visibility = moreBar.getVisibility();
        if (withAnim && (visibility != View.INVISIBLE && visibility != View.GONE)) {
            int width = moreBar.getWidth();
            float viewLeftX = moreBar.getX();
            startTranslationAnim(moreBar, 0, -(viewLeftX + width), 200, new AccelerateInterpolator());
        }

        moreBar.setVisibility(View.INVISIBLE);
        // The icon is reset even when no animation ran.
        btnFooterMore.setImageResource(R.mipmap.viewer_btn_footer_more);
    }

    private static void startTranslationAnim(View v, float fromXDelta, float toXDelta, long duration, Interpolator interpolator) {

        // Deltas are absolute pixels on X only, and Y stays fixed. A null interpolator keeps the
        // animation's default.
        TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
        if (interpolator != null) translateAnimation.setInterpolator(interpolator);
        translateAnimation.setDuration(duration);
        v.startAnimation(translateAnimation);
    }
}
