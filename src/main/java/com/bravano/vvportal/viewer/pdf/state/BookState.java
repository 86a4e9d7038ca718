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

    public int bookId;
    public com.bravano.vvportal.entity.Book book;
    /** How the book is read (statistics): as the reader's open type. */
    public int readerType;
    /** The page of the media item clicked last. */
    public int mediaPage;
    /** The reader switched the background music off (kept per book in SharedSettings). */
    public boolean bgmClosed;
    /** The book's music loop setting: 0 loops the music of the pages in view. */
    public int bgmLoop;
    /** The pages' own music loop setting: 0 loops over the pages in view. */
    public int bgmGroupLoop;
}
