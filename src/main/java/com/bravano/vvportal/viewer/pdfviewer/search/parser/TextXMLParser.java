package com.bravano.vvportal.viewer.pdfviewer.search.parser;

import android.graphics.RectF;
import android.util.Xml;

import com.bravano.vvportal.logs.LogTool;
import com.bravano.vvportal.viewer.pdfviewer.search.entity.Text;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a page's search XML: the page's characters in reading order, each with its box in page
 * coordinates.
 * <pre>
 * &lt;page no="3" width="595" height="842"&gt;
 *   &lt;c x="56" y="70" w="10.5" h="12"&gt;T&lt;/c&gt;
 *   ...
 * &lt;/page&gt;
 * </pre>
 * The page text is the characters joined in order; a hit ("site") is an int[]{start, end} range of
 * it, end exclusive.
 */
public class TextXMLParser {

    private static final String TAG_PAGE = "page";
    private static final String TAG_CHAR = "c";

    private float pageWidth;
    private float pageHeight;
    private final StringBuilder text = new StringBuilder();
    private final ArrayList<RectF> charRects = new ArrayList<>();

    /**
     * The rectangles of the given hits of the page, or null when the XML or the hits are missing.
     * The stream is closed.
     */
    public Text getSearchTextRects(InputStream is, ArrayList sites, int pageNo) {
        if (is == null) return null;
        try {
            if (sites == null || sites.isEmpty()) return null;
            if (!parse(is)) return null;

            ArrayList<ArrayList<RectF>> hitRects = new ArrayList<>();
            for (Object site : sites) {
                int[] range = (int[]) site;
                hitRects.add(getRangeRects(range[0], range[1]));
            }
            return new Text(pageNo, pageWidth, pageHeight, hitRects);
        } finally {
            close(is);
        }
    }

    /**
     * The page's text, or null when the XML cannot be read. The stream is closed.
     */
    public String getPageText(InputStream is) {
        if (is == null) return null;
        try {
            return parse(is) ? text.toString() : null;
        } finally {
            close(is);
        }
    }

    private boolean parse(InputStream is) {
        text.setLength(0);
        charRects.clear();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (TAG_PAGE.equals(name)) {
                        pageWidth = readFloat(parser, "width");
                        pageHeight = readFloat(parser, "height");
                    } else if (TAG_CHAR.equals(name)) {
                        float x = readFloat(parser, "x");
                        float y = readFloat(parser, "y");
                        float w = readFloat(parser, "w");
                        float h = readFloat(parser, "h");
                        String ch = parser.nextText();
                        // one box per character; an empty element stands for a space
                        if (ch == null || ch.isEmpty()) ch = " ";
                        for (int i = 0; i < ch.length(); i++) {
                            text.append(ch.charAt(i));
                            charRects.add(new RectF(x, y, x + w, y + h));
                        }
                    }
                }
                event = parser.next();
            }
            return true;
        } catch (XmlPullParserException | IOException e) {
            LogTool.error(e);
            return false;
        }
    }

    /**
     * The boxes of the characters start..end-1, joined into one rectangle per line.
     */
    private ArrayList<RectF> getRangeRects(int start, int end) {
        ArrayList<RectF> rects = new ArrayList<>();
        RectF line = null;
        for (int i = Math.max(start, 0); i < end && i < charRects.size(); i++) {
            RectF r = charRects.get(i);
            if (line != null && Math.abs(r.centerY() - line.centerY()) < Math.max(r.height(), line.height()) / 2
                    && r.left >= line.left) {
                line.union(r);
            } else {
                line = new RectF(r);
                rects.add(line);
            }
        }
        return rects;
    }

    private static float readFloat(XmlPullParser parser, String attr) {
        String value = parser.getAttributeValue(null, attr);
        if (value == null) return 0;
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void close(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            LogTool.error(e);
        }
    }
}
