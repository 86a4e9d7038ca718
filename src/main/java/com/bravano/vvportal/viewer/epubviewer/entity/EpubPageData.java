package com.bravano.vvportal.viewer.epubviewer.entity;

/**
 * A position in an EPUB book: a section (1-based), a page in that section (1-based) and the
 * section's page count. An unfilled object has all three at 0.
 */
public class EpubPageData {
    //章节号
    public int sectionNo;
    //章节内页码
    public int pageNo;
    //章节总页数
    public int pageSumInSection;

    public EpubPageData() {
        sectionNo = 0;
        pageNo = 0;
        pageSumInSection = 0;
    }

    public void setData(int prmSectionNo, int prmPageNo, int prmPageSumInSection) {
        sectionNo = prmSectionNo;
        pageNo = prmPageNo;
        pageSumInSection = prmPageSumInSection;
    }

    public void setDataObj(EpubPageData pageData) {
        if (pageData != null) {
            setData(pageData.sectionNo, pageData.pageNo, pageData.pageSumInSection);
        }
    }
}
