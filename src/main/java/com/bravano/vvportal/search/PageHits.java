package com.bravano.vvportal.search;

import java.util.ArrayList;

/**
 * The hits of the search on one page: each an int[]{start, end} range of the page's text (end
 * exclusive), in page order.
 */
public class PageHits {
    public final int pageNo;
    public final ArrayList<int[]> sites = new ArrayList<>();

    public PageHits(int pageNo) {
        this.pageNo = pageNo;
    }
}
