package com.bravano.vvportal.viewer.pdfviewer.turning;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bravano.vvportal.viewer.pdfviewer.variables.ViewerBookState;

/**
 * Pager of the PDF viewer. While the shared state disables paging (a turn started by code is
 * running), or while the pager is disabled (a zoomed page is shown over it), it takes no touches.
 */
public class ViewerBookPager extends ViewPager {

    public ViewerBookPager(Context context) {
        super(context);
    }

    public ViewerBookPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final ViewerBookState state = ViewerBookState.getInstance();
        // Consumed here, so neither the pager nor its pages see the touch.
        if (state.disablePager || !isEnabled()) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // ViewPager can throw "pointerIndex out of range" on multi-touch; the event is then not
        // intercepted.
        try {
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
}
