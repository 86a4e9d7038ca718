package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A bar whose second child (the menu) lies under the first (the surface). Opening the menu shows
 * it; closing hides it. A horizontal swipe opens or closes it while swiping is enabled.
 */
public class SwipeMenuLayout extends FrameLayout {

	private boolean swipeEnable = true;
	private float downX;

	public SwipeMenuLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnable(boolean enable) {
		swipeEnable = enable;
	}

	public void openMenu() {
		View menu = getMenu();
		if (menu != null) menu.setVisibility(VISIBLE);
	}

	public void closeMenu() {
		View menu = getMenu();
		if (menu != null) menu.setVisibility(GONE);
	}

	private View getMenu() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (swipeEnable) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				downX = ev.getX();
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				float dx = ev.getX() - downX;
				if (Math.abs(dx) > getWidth() / 4f) {
					if (dx < 0) openMenu(); else closeMenu();
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
