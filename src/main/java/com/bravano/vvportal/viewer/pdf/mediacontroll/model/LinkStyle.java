package com.bravano.vvportal.viewer.pdf.mediacontroll.model;

import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;

/**
 * How links of one kind are drawn: shown (show mode 1) or not, border and fill colours as hex
 * without '#', and their opacities in percent (0-100). Built from the book's link setting.
 */
public class LinkStyle {
    private final int showMode;
    private final String borderColor;
    private final int borderAlpha;
    private final String fillColor;
    private final int fillAlpha;

    public LinkStyle(int showMode, String borderColor, int borderAlpha, String fillColor, int fillAlpha) {
        this.showMode = showMode;
        this.borderColor = borderColor;
        this.borderAlpha = borderAlpha;
        this.fillColor = fillColor;
        this.fillAlpha = fillAlpha;
    }

    public LinkStyle(LinkSetting setting) {
        this(setting.linkDisplay, stripHash(setting.linkBorderColor), setting.linkBorderOpacity,
                stripHash(setting.linkFillColor), setting.linkFillOpacity);
    }

    private static String stripHash(String color) {
        if (color == null) return "";
        return color.startsWith("#") ? color.substring(1) : color;
    }

    public int getShowMode() {
        return showMode;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderAlpha() {
        return borderAlpha;
    }

    public String getFillColor() {
        return fillColor;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }
}
