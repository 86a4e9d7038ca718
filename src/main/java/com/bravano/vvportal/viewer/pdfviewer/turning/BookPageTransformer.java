package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns pages like a book: the page that moves (position between -1 and 0) slides off to the left
 * over the page behind it, which stays in place. Used with reverse drawing order, so the left page
 * is drawn on top.
 * <p>
 * The observer hears the offset of the moving page's left edge while it moves (from 0 to minus the
 * page width), and onPageEndMove once a page has settled at position 0.
 */
public class BookPageTransformer implements ViewPager.PageTransformer {

    public interface PageMoveListener {
        void onPageMoving(View page, float trans);

        void onPageEndMove();
    }

    private PageMoveListener pageMoveListener;

    public void registerPageMoveObserver(PageMoveListener listener) {
        pageMoveListener = listener;
    }

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position <= -1 || position >= 1) {
            // 不可见页面
            page.setTranslationX(0);
        } else if (position < 0) {
            // 移动中的页面，随手指左移
            page.setTranslationX(0);
            if (pageMoveListener != null) {
                pageMoveListener.onPageMoving(page, position * pageWidth);
            }
        } else if (position > 0) {
            // 下面的页面保持不动
            page.setTranslationX(-position * pageWidth);
        } else {
            // position == 0: 页面停止
            page.setTranslationX(0);
            if (pageMoveListener != null) {
                pageMoveListener.onPageEndMove();
            }
        }
    }
}
