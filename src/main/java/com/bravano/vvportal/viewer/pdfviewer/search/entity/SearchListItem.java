package com.bravano.vvportal.viewer.pdfviewer.search.entity;

import java.util.ArrayList;

/**
 * The search result the user picked: its page, and the positions in that page's hit list that
 * belong to it (drawn stronger than the other hits).
 */
public class SearchListItem {
    private final int pageNo;
    private final ArrayList<Integer> selectIndexArray;

    public SearchListItem(int pageNo, ArrayList<Integer> selectIndexArray) {
        this.pageNo = pageNo;
        this.selectIndexArray = selectIndexArray;
    }

    public int getPageNo() {
        return pageNo;
    }

    public ArrayList<Integer> getSelectIndexArray() {
        return selectIndexArray;
    }
}
