package com.bravano.vvportal.viewer.pdf.state;

import java.io.Serializable;

/**
 * Reading state of the newer PDF viewer's page view, kept Serializable so it can travel in an
 * Intent or a saved instance state.
 */
public class BookState implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The page is zoomed: drags and pinches move and scale it instead of turning pages.
     */
    public boolean isZoomEnabled;

    /**
     * A drag is under way; set by the gesture view and cleared on the next touch down.
     */
    public boolean isScrolling;
}
