package com.bravano.vvportal.viewer.pdf.page;

/**
 * How a page is shown: its zoom and the point the zoom is centred on (screen pixels). A page with
 * fixedScale keeps its size on tablets whatever the zoom.
 */
public class PageInfo {
    public boolean fixedScale;
    public float zoomScale = 1.0f;
    public float focusX;
    public float focusY;

    public PageInfo() {
    }

    public PageInfo(float zoomScale, float focusX, float focusY, boolean fixedScale) {
        this.zoomScale = zoomScale;
        this.focusX = focusX;
        this.focusY = focusY;
        this.fixedScale = fixedScale;
    }
}
