package com.bravano.vvportal.viewer.epubviewer.entity;

/**
 * One loaded section of the page window: its section number and the book page numbers it covers
 * (startPageNo..endPageNo, both 0 for a section without pages).
 */
public class EpubSectionInfo {
    public int sectionNo;
    public int startPageNo;
    public int endPageNo;
    public int pageSumInSection;

    public EpubSectionInfo(int sectionNo, int startPageNo, int endPageNo, int pageSumInSection) {
        this.sectionNo = sectionNo;
        this.startPageNo = startPageNo;
        this.endPageNo = endPageNo;
        this.pageSumInSection = pageSumInSection;
    }
}
