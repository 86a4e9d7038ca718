package com.bravano.vvportal.viewer.pdfviewer.search.entity;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * The search hits of one page, as rectangles in the page's own coordinates (those of its search
 * XML, whose width is pageWidth). hitRects holds one list per hit, in the order of the page's hit
 * list, each with one rectangle per line the hit covers.
 */
public class Text {
    private final int pageNo;
    private final float pageWidth;
    private final float pageHeight;
    private final ArrayList<ArrayList<RectF>> hitRects;

    public Text(int pageNo, float pageWidth, float pageHeight, ArrayList<ArrayList<RectF>> hitRects) {
        this.pageNo = pageNo;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.hitRects = hitRects;
    }

    public int getPageNo() {
        return pageNo;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public ArrayList<ArrayList<RectF>> getHitRects() {
        return hitRects;
    }
}
