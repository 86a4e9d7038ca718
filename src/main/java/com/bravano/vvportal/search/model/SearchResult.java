package com.bravano.vvportal.search.model;

/**
 * One row of the search list: a hit on a page, shown as the text around it with the query
 * highlighted. hitIndex is the hit's position in its page's PageHits.
 */
public class SearchResult {
    public final int pageNo;
    public final int hitIndex;
    public final CharSequence content;

    public SearchResult(int pageNo, int hitIndex, CharSequence content) {
        this.pageNo = pageNo;
        this.hitIndex = hitIndex;
        this.content = content;
    }
}
