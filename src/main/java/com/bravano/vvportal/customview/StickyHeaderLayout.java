/*
 * Vertical layout of a header, a content view and an optional footer. It scrolls itself up to
 * maxScroll to fold the header, which leaves the content pinned titleBarOffset pixels below the
 * top. It moves by nested pre-scroll from a scrolling child, by its own touch drags, and by an
 * OverScroller that computeScroll drives for flings and stickContent. All three paths end in the
 * clamped scrollTo, and onScrollChanged then reports progress and fold changes. When the parent is
 * a SmartRefreshLayout, pull-to-refresh is switched on or off at each pre-scroll step.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.core.view.NestedScrollingParent2;
import androidx.core.view.NestedScrollingParentHelper;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;

public class StickyHeaderLayout extends LinearLayout implements NestedScrollingParent2 {

    private boolean fullscreenHeader;

    private View headerView;
    private View contentView;
    private View footerView;

    /**
     * 标题栏高度偏移，fullscreenHeader 为 true 时为 0
     */
    private int titleBarOffset;

    private OverScroller scroller;
    private NestedScrollingParentHelper nestedHelper;

    private float lastTouchY;

    /**
     * Distance in pixels from unfolded (0) to folded; every scroll is clamped to the range
     * 0..maxScroll.
     */
    private int maxScroll;

    private ContentScrollListener contentScrollListener;

    private StickyScrollListener callback;

    private Callback foldCallback;

    private boolean headerFolded;

    public StickyHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initLayout(context);
    }

    private void flingScroll(int velocity) {
        // Flings vertically from the current scroll, bounded by 0 and maxScroll; invalidate makes
        // computeScroll pick up the first frame.
        scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, maxScroll);
        invalidate();
    }

    private void initLayout(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        scroller = new OverScroller(context);

        nestedHelper = new NestedScrollingParentHelper(this);

        titleBarOffset = fullscreenHeader ? 0 : getResources().getDimensionPixelOffset(R.dimen.title_bar_height);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.StickyHeaderLayout);

        fullscreenHeader = typedArray.getBoolean(0, false);

        typedArray.recycle();
    }

    private boolean canConsumeFromChild(View target, int dy) {
        // Negative dy is a pull toward the top. The layout unfolds the header only when it is
        // partly folded and the child can scroll up no further, so the child's own content comes
        // back first.
        return dy < 0 && getScrollY() > 0 && !target.canScrollVertically(-1);
    }

    private boolean canScrollUp(int dy) {
        return dy < 0 && getScrollY() > 0;
    }

    private boolean canScrollDown(int dy) {
        // Positive dy folds the header until maxScroll is reached, before the child scrolls at
        // all.
        return dy > 0 && getScrollY() < maxScroll;
    }

    public void collapseHeader() {
        // Starts an animated scroll to maxScroll; it moves only once something invalidates, as
        // stickContent does.
        scroller.startScroll(getScrollX(), getScrollY(), 0, maxScroll - getScrollY());
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {

    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type) {

        // Direction callbacks fire on steps over 20 px, whether or not anything scrolls: negative
        // dy calls onScrollUp and positive dy calls onScrollDown.
        if (Math.abs(dy) > 20) {
            if (dy < 0) {
                if (callback != null) {
                    callback.onScrollUp();
                }
            } else {
                if (callback != null) {
                    callback.onScrollDown();
                }
            }
        }

        SmartRefreshLayout refreshLayout = null;
        ViewParent parent = getParent();
        if (parent instanceof SmartRefreshLayout) {
            refreshLayout = (SmartRefreshLayout) parent;
        }

        if (canScrollDown(dy) || canConsumeFromChild(target, dy)) {
            // The whole dy is reported consumed even when scrollTo clamps the move, so the child
            // gets none of it in this step; for example, at 290 of 300 a dy of 30 scrolls only 10.
            consumed[1] = dy;
            scrollBy(0, dy);
            if (refreshLayout != null) {
                refreshLayout.setEnableRefresh(false);
            }
        } else {
            if (refreshLayout != null) {
                if (!target.canScrollVertically(-1)) {
                    // Refresh is enabled only when this layout takes nothing and the child is at
                    // its top.
                    refreshLayout.setEnableRefresh(true);
                } else {
                    refreshLayout.setEnableRefresh(false);
                }
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes, int type) {
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    /** Folds the header so the content sticks under the title bar, animated. */
    public void stickContent() {
        collapseHeader();
        invalidate();
    }

    /** The same at once. */
    public void stickContentNow() {
        scrollToStickyPoint();
    }

    public void scrollToStickyPoint() {
        scrollTo(0, maxScroll);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes, int type) {
        nestedHelper.onNestedScrollAccepted(child, target, axes, type);
    }

    @Override
    public void onStopNestedScroll(View target, int type) {
        nestedHelper.onStopNestedScroll(target, type);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame moves to the scroller's position through the clamped scrollTo, then
            // invalidates again until the scroller finishes.
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public int getNestedScrollAxes() {
        return nestedHelper.getNestedScrollAxes();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are found by position: header first, content second and an optional footer
        // third. getChildAt gives null for a missing footer, but the header and content must
        // exist, because measuring reads them.
        headerView = getChildAt(0);
        contentView = getChildAt(1);
        footerView = getChildAt(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int headerHeight = headerView.getMeasuredHeight();
        int contentHeight = contentView.getMeasuredHeight();

        ViewGroup.MarginLayoutParams marginLayoutParams = (MarginLayoutParams) headerView.getLayoutParams();
        int headerVerticalDelta = marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

        // Folding scrolls by the header's height plus its margins, less the title bar offset: a
        // 600 px header with 20 px margins and a 150 px offset gives 600 + 40 - 150 = 490.
        maxScroll = headerHeight + headerVerticalDelta - titleBarOffset;

        // Content plus footer are sized to the height less the offset, so at maxScroll they fill
        // exactly what is visible below the offset. These heights go into the layout params after
        // super.onMeasure, so they take effect in the following measure pass.
        if (footerView != null) {

            footerView.getLayoutParams().height = getMeasuredHeight() - contentHeight - titleBarOffset;
        } else {

            contentView.getLayoutParams().height = getMeasuredHeight() - titleBarOffset;
        }

    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return true;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // While the header is not fully folded, the layout flings itself and returns true, which
        // takes the fling from the child. Once the header is folded, the child flings its own
        // content.
        if (getScrollY() < maxScroll) {
            flingScroll((int) velocityY);
            return true;
        }
        return false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (contentScrollListener != null) {
            // Progress runs from 0 when unfolded to 1 when folded; with maxScroll 490, a scroll of
            // 245 reports 0.5.
            contentScrollListener.onContentScroll(t * 1.0f / maxScroll);
        }

        // The fold callback fires once each time the header becomes fully hidden or shown again.
        boolean folded = maxScroll > 0 && t >= maxScroll;
        if (foldCallback != null && folded != headerFolded) {
            if (folded) foldCallback.onHeaderFolded();
            else foldCallback.onHeaderUnfolded();
        }
        headerFolded = folded;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Recomputes maxScroll with the same formula as onMeasure, so a size change updates the
        // fold distance.
        int headerHeight = headerView.getMeasuredHeight();

        ViewGroup.MarginLayoutParams marginLayoutParams = (MarginLayoutParams) headerView.getLayoutParams();
        int headerVerticalDelta = marginLayoutParams.topMargin + marginLayoutParams.bottomMargin;

        maxScroll = headerHeight + headerVerticalDelta - titleBarOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // UP and CANCEL fall through to DOWN, so a finished gesture leaves lastTouchY at
                // 0, and the next DOWN stores the new start point.
                y = 0;
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is positive when the finger moves up, which folds the header. A move is
                // applied only while the header is not already at its limit in that direction, and
                // scrollTo clamps any overshoot.
                int dy = (int) (lastTouchY - y);
                lastTouchY = y;
                if (canScrollDown(dy) || canScrollUp(dy)) {
                    scrollBy(0, dy);
                }
            default:
                break;
        }

        // Always returns true, so this layout keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll path ends here: y is clamped to 0..maxScroll, and an unchanged y skips
        // super, so onScrollChanged does not fire for it.
        if (y < 0) {
            y = 0;
        }
        if (y > maxScroll) {
            y = maxScroll;
        }
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    public void setCallback(StickyScrollListener callback) {
        this.callback = callback;
    }

    /**
     * Registers the fold listener, which is separate from the direction listener; each setter
     * replaces only its own listener.
     */
    public void setCallback(Callback callback) {
        this.foldCallback = callback;
    }

    public void setContentScrollListener(ContentScrollListener contentScrollListener) {
        this.contentScrollListener = contentScrollListener;
    }

    public interface ContentScrollListener {
        void onContentScroll(float progress);
    }

    public interface Callback {
        void onHeaderFolded();
        void onHeaderUnfolded();
    }

    public interface StickyScrollListener {
        void onScrollUp();
        void onScrollDown();
    }
}
