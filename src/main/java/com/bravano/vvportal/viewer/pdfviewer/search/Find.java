package com.bravano.vvportal.viewer.pdfviewer.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravano.vvportal.viewer.pdfviewer.search.entity.Text;

import java.util.ArrayList;

/**
 * Draws the search hits of a page onto a transparent bitmap of the page's displayed size. The hit
 * rectangles are in page coordinates and are scaled by the bitmap width over the page width. The
 * hits of the result the user picked are drawn in a stronger colour.
 */
public class Find {

    private final float pageWidth;
    private final Paint hitPaint;
    private final Paint selectPaint;

    /**
     * @param pageWidth the page width that hit coordinates refer to when the page's XML names none
     */
    public Find(float pageWidth) {
        this.pageWidth = pageWidth;

        hitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hitPaint.setStyle(Paint.Style.FILL);
        hitPaint.setColor(Color.argb(90, 255, 210, 0));

        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(Color.argb(120, 255, 90, 0));
    }

    public Bitmap drawFindCoordinate(Bitmap bitmap, Text text, ArrayList<Integer> selectIndexArray) {
        if (bitmap == null || text == null || text.getHitRects() == null) return bitmap;

        float sourceWidth = text.getPageWidth() > 0 ? text.getPageWidth() : pageWidth;
        if (sourceWidth <= 0) return bitmap;
        float scale = bitmap.getWidth() / sourceWidth;

        Canvas canvas = new Canvas(bitmap);
        ArrayList<ArrayList<RectF>> hits = text.getHitRects();
        for (int i = 0; i < hits.size(); i++) {
            boolean selected = selectIndexArray != null && selectIndexArray.contains(i);
            Paint paint = selected ? selectPaint : hitPaint;
            for (RectF rect : hits.get(i)) {
                canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, paint);
            }
        }
        return bitmap;
    }
}
