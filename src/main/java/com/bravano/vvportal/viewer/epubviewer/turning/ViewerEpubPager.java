/*
 * A ViewPager that ignores every touch while the shared ViewerEpubState's disablePager flag is
 * set, and otherwise handles touches as usual. Any IllegalArgumentException the base class throws
 * while intercepting or handling a touch is swallowed.
 */
package com.bravano.vvportal.viewer.epubviewer.turning;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.epubviewer.variables.ViewerEpubState;

public class ViewerEpubPager extends ViewPager {

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final ViewerEpubState state = ViewerEpubState.getInstance();
        // Returning true consumes the event, so neither the pager nor its children receive it. The
        // flag is read on each event, so setting it takes effect on the next touch.
        if (state.disablePager) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            // If the exception is thrown, result stays false, so the touch is not intercepted.
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return result;
    }

    public ViewerEpubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
