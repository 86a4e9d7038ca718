package com.bravano.vvportal.viewer.epubviewer.entity;

/**
 * A member's bookmark in an EPUB book, one row of viewer.db's epub_bookmark table: the section
 * (bookmark_section_no), the place in that section (bookmark_percent, in hundredths of a percent:
 * 0..10000, so page p of n pages is p * 10000 / n), the first words of the page (bookmark_text) and
 * when it was added (bookmark_add_time, milliseconds).
 */
public class EpubBookmarkData {
    /** bookmark_percent的满值 */
    public static final int PERCENT_MAX = 10000;

    public int bookId;
    public int memberId;
    public int sectionNo;
    public int percent;
    public String text;
    public long addTime;

    public EpubBookmarkData() {
    }

    public EpubBookmarkData(int bookId, int memberId, int sectionNo, int percent, String text, long addTime) {
        this.bookId = bookId;
        this.memberId = memberId;
        this.sectionNo = sectionNo;
        this.percent = percent;
        this.text = text;
        this.addTime = addTime;
    }

    /**
     * The place in the section as a rate 0..1, as EpubParserManager.progressToPageData takes it.
     */
    public float getProgress() {
        return percent / (float) PERCENT_MAX;
    }

    /**
     * Percent value for page pageNo of pageSum pages.
     */
    public static int percentOfPage(int pageNo, int pageSum) {
        if (pageSum <= 0) {
            return 0;
        }
        return Math.round(pageNo * (float) PERCENT_MAX / pageSum);
    }
}
